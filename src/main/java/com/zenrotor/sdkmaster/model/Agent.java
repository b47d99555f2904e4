/*
 * Channel fields, flattened into agent-prefixed params.
 */
package com.zenrotor.sdkmaster.model;

/** Request params "agent-*": the channel and sub channel. */
public class Agent {
    public String ch;
    public String sub_ch;
}
