package com.sunmi.pay.hardware.aidl;

/**
 * Stand-in for the Sunmi pay SDK's constants (a device SDK no registry here serves): the card
 * types a check can wait for.
 */
public class AidlConstants {

    public enum CardType {
        MIFARE(2);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
