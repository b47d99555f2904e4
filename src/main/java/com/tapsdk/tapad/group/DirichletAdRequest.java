/*
 * Carries one ad request's parameters as final fields copied from a Builder, whose package-private
 * constructor means requests are made only through build. Every Builder method sets one field and
 * returns the builder, so calls chain in any order, and fields never set stay 0 or null.
 * GameActivity, for example, sets only the space id and user id, so its requests have zero express
 * sizes and no reward fields.
 */
package com.tapsdk.tapad.group;

/**
 * 广告请求参数，用 {@link Builder} 创建
 */
public class DirichletAdRequest {
    /**
     * The space id picks the ad slot; an unset one is 0.
     */
    public final long spaceId;
    public final int expressViewAcceptedWidth;
    public final int expressViewAcceptedHeight;
    public final int expressImageAcceptedWidth;
    public final int expressImageAcceptedHeight;
    public final String minaId;
    public final String query;
    /**
     * Reward amount and name are set independently; an unset amount is 0 and an unset name null.
     */
    public final int rewardAmount;
    public final String rewardName;
    public final String userId;
    public final String extra1;

    DirichletAdRequest(Builder builder) {
        spaceId = builder.spaceId;
        expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        expressViewAcceptedHeight = builder.expressViewAcceptedHeight;
        expressImageAcceptedWidth = builder.expressImageAcceptedWidth;
        expressImageAcceptedHeight = builder.expressImageAcceptedHeight;
        minaId = builder.minaId;
        query = builder.query;
        rewardAmount = builder.rewardAmount;
        rewardName = builder.rewardName;
        userId = builder.userId;
        extra1 = builder.extra1;
    }

    /**
     * build copies the builder's values, so changing the builder later does not affect a request
     * already built.
     */
    public static class Builder {
        private long spaceId;
        private int expressViewAcceptedWidth;
        private int expressViewAcceptedHeight;
        private int expressImageAcceptedWidth;
        private int expressImageAcceptedHeight;
        private String minaId;
        private String query;
        private int rewardAmount;
        private String rewardName;
        private String userId;
        private String extra1;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        /** Sizes are in px; the express feed loader converts the view size to dp. */
        public Builder withExpressViewAcceptedWidth(int expressViewAcceptedWidth) {
            this.expressViewAcceptedWidth = expressViewAcceptedWidth;
            return this;
        }

        public Builder withExpressViewAcceptedHeight(int expressViewAcceptedHeight) {
            this.expressViewAcceptedHeight = expressViewAcceptedHeight;
            return this;
        }

        public Builder withExpressImageAcceptedWidth(int expressImageAcceptedWidth) {
            this.expressImageAcceptedWidth = expressImageAcceptedWidth;
            return this;
        }

        public Builder withExpressImageAcceptedHeight(int expressImageAcceptedHeight) {
            this.expressImageAcceptedHeight = expressImageAcceptedHeight;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
