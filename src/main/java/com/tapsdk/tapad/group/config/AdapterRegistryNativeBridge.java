/*
 * Decides, for a list of ad network facts, which adapters to initialize, and tracks their results.
 * begin checks each fact and either marks it skipped with a reason or issues an initialize command
 * with a fresh token. The caller reports each init result with apply(token, ok), which consumes
 * the token and returns a publish or drop command. close emits a close command for every published
 * adapter. Every batch carries the running ready, failed and unavailable counts and whether they
 * now cover all facts.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter registry's state machine in plain Java. Commands: 1 initialize (fresh lifecycle
 * token), 2 publish (ready), 3 drop (init failed, reason 10), 4 skip (unavailable), 5 close.
 * Counts are cumulative; a batch is terminal once every fact is ready, failed or unavailable.
 */
final class AdapterRegistryNativeBridge {
    /**
     * Every one of these bits must be set in a fact's availability; otherwise the adapter counts
     * as not packaged.
     */
    static final int AVAILABLE = 0x3F;
    static final int REASON_NOT_PACKAGED = 1;
    static final int REASON_NOT_CONFIGURED = 2;
    static final int REASON_ADAPTER_VERSION = 3;
    static final int REASON_INIT_FAILED = 10;
    static final int REASON_CLOSED = 20;
    /**
     * Status codes carried by RegistryException.
     */
    static final int STATUS_BAD_INPUT = -9503;
    static final int STATUS_UNKNOWN_TOKEN = -9506;
    static final int STATUS_CLOSED = -9507;

    /**
     * Shared by all sessions in the process and advanced under the class lock by newToken, so
     * tokens from different sessions do not collide.
     */
    private static int nextToken = 1;

    private AdapterRegistryNativeBridge() {
    }

    static Session begin(List<Fact> facts) throws RegistryException {
        if (facts == null) {
            throw new RegistryException(STATUS_BAD_INPUT);
        }
        // total counts every fact, including skipped ones, so terminal compares against all of
        // them.
        Session session = new Session(facts.size());
        List<Command> commands = new ArrayList<>();
        for (Fact fact : facts) {
            // A null fact or a repeated networkId rejects the whole list. No session is returned,
            // but tokens already drawn stay used.
            if (fact == null || session.states.containsKey(fact.networkId)) {
                throw new RegistryException(STATUS_BAD_INPUT);
            }
            int reason = skipReason(fact);
            if (reason != 0) {
                // Skipped facts count as unavailable at once. Their state 4 and skip command carry
                // a reason but no token.
                session.states.put(fact.networkId, 4);
                session.unavailable++;
                commands.add(new Command(fact.networkId, 4, reason, 0, false));
                continue;
            }
            int token = newToken();
            session.states.put(fact.networkId, 1);
            session.tokens.put(token, fact.networkId);
            commands.add(new Command(fact.networkId, 1, 0, token, partnerVersionAdvisory(fact)));
        }
        // The first batch reflects only the skips. For three facts with one skipped, it reports 0
        // ready, 0 failed and 1 unavailable, and stays non-terminal until two results arrive. An
        // empty list, or one where every fact is skipped, is terminal at once.
        session.initialCommands = session.batch(commands);
        return session;
    }

    private static synchronized int newToken() {
        return nextToken++;
    }

    private static int skipReason(Fact fact) {
        // Checks run in order, and the first failing one gives the reason. For example,
        // availability 0x1F lacks a bit of AVAILABLE, so it yields REASON_NOT_PACKAGED before
        // initializeSdkId is looked at.
        if ((fact.availability & AVAILABLE) != AVAILABLE) {
            return REASON_NOT_PACKAGED;
        }
        if (fact.initializeSdkId == null || fact.initializeSdkId.isEmpty()) {
            return REASON_NOT_CONFIGURED;
        }
        // The adapter version is checked against this SDK's own version name by the fact's adapter
        // rule.
        if (!VersionRule.accepts(fact.adapterVersionRule, DirichletSdk.getVersionName(), fact.adapterVersion)) {
            return REASON_ADAPTER_VERSION;
        }
        return 0;
    }

    /** The partner SDK in the app differs from the one the adapter was built for, by its rule. */
    private static boolean partnerVersionAdvisory(Fact fact) {
        // Both versions must be present and non-empty, or no advisory is raised. The advisory
        // rides on the initialize command and does not block it.
        return fact.pinnedPartnerVersion != null && !fact.pinnedPartnerVersion.isEmpty()
                && fact.actualPartnerVersion != null && !fact.actualPartnerVersion.isEmpty()
                && !VersionRule.accepts(fact.partnerVersionRule, fact.pinnedPartnerVersion, fact.actualPartnerVersion);
    }

    /** Rules: 0 any, 1 exact, 2 same major, 3 same major.minor, 4 at least the expected. */
    static final class VersionRule {
        static boolean accepts(int rule, String expected, String actual) {
            // Rule 0 accepts even null versions, before any parsing.
            if (rule == 0) {
                return true;
            }
            int[] expectedParts = parts(expected);
            int[] actualParts = parts(actual);
            switch (rule) {
                case 1:
                    // Exact compares trimmed strings, not parsed parts, so 1.2 and 1.2.0 differ.
                    // String.valueOf makes a null version compare as the text null.
                    return String.valueOf(expected).trim().equals(String.valueOf(actual).trim());
                case 2:
                    return expectedParts[0] == actualParts[0];
                case 3:
                    return expectedParts[0] == actualParts[0] && expectedParts[1] == actualParts[1];
                case 4:
                    // Compares up to four parts left to right and decides on the first that
                    // differs. With expected 1.2.3, actual 1.3.0 gives 3 > 2 and is accepted,
                    // actual 1.2.2 is refused, and equal versions are accepted.
                    for (int i = 0; i < 4; i++) {
                        if (actualParts[i] != expectedParts[i]) {
                            return actualParts[i] > expectedParts[i];
                        }
                    }
                    return true;
                default:
                    // An unknown rule refuses.
                    return false;
            }
        }

        private static int[] parts(String version) {
            int[] result = new int[4];
            // Missing parts stay 0, so 1.2 parses as 1, 2, 0, 0; parts past the fourth are
            // ignored.
            String[] split = version == null ? new String[0] : version.trim().split("\\.");
            for (int i = 0; i < Math.min(4, split.length); i++) {
                try {
                    // Everything from the first non-digit on is dropped, so 3-beta gives 3. A part
                    // starting with a non-digit, such as rc1, becomes empty, fails to parse, and
                    // gives -1.
                    result[i] = Integer.parseInt(split[i].replaceAll("\\D.*", ""));
                } catch (NumberFormatException ignored) {
                    result[i] = -1;
                }
            }
            return result;
        }
    }

    static final class Session {
        CommandBatch initialCommands;
        private final int total;
        /**
         * State per network id, using the command numbers 1, 2, 3 and 4. Insertion order keeps
         * close's commands in fact order.
         */
        private final Map<Integer, Integer> states = new LinkedHashMap<>();
        /**
         * Outstanding tokens mapped to their network id; a token leaves the map when its result is
         * applied.
         */
        private final Map<Integer, Integer> tokens = new HashMap<>();
        private int ready;
        private int failed;
        private int unavailable;
        private boolean closed;

        private Session(int total) {
            this.total = total;
        }

        /**
         * A token works once. A second result for it, or a token from another session, finds no
         * entry and throws STATUS_UNKNOWN_TOKEN. A closed session throws first.
         */
        synchronized CommandBatch apply(int token, boolean ok) throws RegistryException {
            if (closed) {
                throw new RegistryException(STATUS_CLOSED);
            }
            Integer networkId = tokens.remove(token);
            if (networkId == null) {
                throw new RegistryException(STATUS_UNKNOWN_TOKEN);
            }
            if (ok) {
                ready++;
                states.put(networkId, 2);
            } else {
                failed++;
                states.put(networkId, 3);
            }
            // The returned batch already counts this result, so the last outstanding result makes
            // terminal true.
            return batch(Collections.singletonList(
                    new Command(networkId, ok ? 2 : 3, ok ? 0 : REASON_INIT_FAILED, token, false)));
        }

        /** Closes every published adapter; the session takes no more results. */
        synchronized CommandBatch close() throws RegistryException {
            if (closed) {
                throw new RegistryException(STATUS_CLOSED);
            }
            closed = true;
            List<Command> commands = new ArrayList<>();
            for (Map.Entry<Integer, Integer> state : states.entrySet()) {
                // Only adapters in state 2 get a close command; failed, unavailable and
                // still-initializing ones are left out.
                if (state.getValue() == 2) {
                    commands.add(new Command(state.getKey(), 5, REASON_CLOSED, 0, false));
                }
            }
            return batch(commands);
        }

        /**
         * Unlike close, abort returns no commands and does not throw when already closed. After
         * it, apply and close throw STATUS_CLOSED.
         */
        synchronized void abort() {
            closed = true;
            tokens.clear();
        }

        private CommandBatch batch(List<Command> commands) {
            // terminal holds whenever the three counts add up to the fact total, and close reports
            // it too. The command list is an unmodifiable copy, so the caller cannot change
            // session state through it.
            return new CommandBatch(ready, failed, unavailable, ready + failed + unavailable == total,
                    Collections.unmodifiableList(new ArrayList<>(commands)));
        }
    }

    static final class CommandBatch {
        final int readyCount;
        final int failedCount;
        final int unavailableCount;
        final boolean terminal;
        final List<Command> commands;

        CommandBatch(int readyCount, int failedCount, int unavailableCount, boolean terminal, List<Command> commands) {
            this.readyCount = readyCount;
            this.failedCount = failedCount;
            this.unavailableCount = unavailableCount;
            this.terminal = terminal;
            this.commands = commands;
        }
    }

    static final class Command {
        final int networkId;
        final int command;
        final int reason;
        final int lifecycleToken;
        private final boolean partnerVersionAdvisory;

        Command(int networkId, int command, int reason, int lifecycleToken, boolean partnerVersionAdvisory) {
            this.networkId = networkId;
            this.command = command;
            this.reason = reason;
            this.lifecycleToken = lifecycleToken;
            this.partnerVersionAdvisory = partnerVersionAdvisory;
        }

        boolean hasPartnerVersionAdvisory() {
            return partnerVersionAdvisory;
        }
    }

    static final class Fact {
        final int networkId;
        final int availability;
        final int adapterVersionRule;
        final int partnerVersionRule;
        final int capabilityMask;
        final String adapterVersion;
        final String initializeSdkId;
        final String pinnedPartnerVersion;
        final String actualPartnerVersion;

        Fact(int networkId, int availability, int adapterVersionRule, int partnerVersionRule, int capabilityMask,
             String adapterVersion, String initializeSdkId, String pinnedPartnerVersion, String actualPartnerVersion) {
            this.networkId = networkId;
            this.availability = availability;
            this.adapterVersionRule = adapterVersionRule;
            this.partnerVersionRule = partnerVersionRule;
            this.capabilityMask = capabilityMask;
            this.adapterVersion = adapterVersion;
            this.initializeSdkId = initializeSdkId;
            this.pinnedPartnerVersion = pinnedPartnerVersion;
            this.actualPartnerVersion = actualPartnerVersion;
        }
    }

    static final class RegistryException extends Exception {
        /**
         * One of the STATUS constants; the message repeats it.
         */
        final int status;

        RegistryException(int status) {
            super("adapter registry status " + status);
            this.status = status;
        }
    }
}
