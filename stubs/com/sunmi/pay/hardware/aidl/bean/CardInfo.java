package com.sunmi.pay.hardware.aidl.bean;

/**
 * Stand-in for the Sunmi pay SDK's detected card: its UID in upper-case hex.
 */
public class CardInfo {

    public String uuid;
}
