// Stand-in for the Tencent GDT user-action SDK's channel types (com.qq.gdt.action).
package com.qq.gdt.action;

public enum ChannelType {
    CHANNEL_TENCENT
}
