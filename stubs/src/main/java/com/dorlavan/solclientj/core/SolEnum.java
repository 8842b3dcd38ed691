// Stand-in for the native messaging API's (solclientj) code tables: names of the return codes,
// sub codes and event codes the stand-in uses, and the sizes of the statistics arrays.
package com.dorlavan.solclientj.core;

import java.util.HashMap;
import java.util.Map;

public class SolEnum {
    private static String name(Map<Integer, String> names, String kind, int code) {
        String s = names.get(code);
        return s != null ? s : kind + "_" + code;
    }

    private static Map<Integer, String> table(Object... pairs) {
        Map<Integer, String> m = new HashMap<Integer, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return m;
    }

    public static class ReturnCode {
        public static final int OK = 0, WOULD_BLOCK = 1, IN_PROGRESS = 2, INCOMPLETE = 7, ROLLBACK = 8, FAIL = -1;
        private static final Map<Integer, String> NAMES = table(OK, "OK", WOULD_BLOCK, "WOULD_BLOCK", IN_PROGRESS, "IN_PROGRESS",
                INCOMPLETE, "INCOMPLETE", ROLLBACK, "ROLLBACK", FAIL, "FAIL");

        public static String toString(int rc) {
            return name(NAMES, "RC", rc);
        }
    }

    /** The sub codes the client tests for, and the stand-in's own reasons. */
    public static class SubCode {
        public static final int OK = 0, CACHE_NO_DATA = 51, TIMEOUT = 55, CACHE_REQUEST_CANCELLED = 107,
                COMMIT_OUTCOME_UNKNOWN = 127, ENDPOINT_ALREADY_EXISTS = 200, UNKNOWN_ENDPOINT = 201,
                CLIENT_NAME_IN_USE = 202, UNKNOWN_CLIENT_NAME = 203, MESSAGE_TOO_BIG = 204, QUOTA_EXCEEDED = 205,
                TRANSACTION_ROLLED_BACK = 206, NOT_CONNECTED = 207, INVALID_ARGUMENT = 208;
        private static final Map<Integer, String> NAMES = table(OK, "OK", CACHE_NO_DATA, "CACHE_NO_DATA", TIMEOUT, "TIMEOUT",
                CACHE_REQUEST_CANCELLED, "CACHE_REQUEST_CANCELLED", COMMIT_OUTCOME_UNKNOWN, "COMMIT_OUTCOME_UNKNOWN",
                ENDPOINT_ALREADY_EXISTS, "ENDPOINT_ALREADY_EXISTS", UNKNOWN_ENDPOINT, "UNKNOWN_ENDPOINT",
                CLIENT_NAME_IN_USE, "CLIENT_NAME_IN_USE", UNKNOWN_CLIENT_NAME, "UNKNOWN_CLIENT_NAME",
                MESSAGE_TOO_BIG, "MESSAGE_TOO_BIG", QUOTA_EXCEEDED, "QUOTA_EXCEEDED",
                TRANSACTION_ROLLED_BACK, "TRANSACTION_ROLLED_BACK", NOT_CONNECTED, "NOT_CONNECTED",
                INVALID_ARGUMENT, "INVALID_ARGUMENT");

        public static String toString(int subCode) {
            return name(NAMES, "SUBCODE", subCode);
        }
    }

    public static class SessionEventCode {
        public static final int UP_NOTICE = 0, REJECTED_MSG_ERROR = 3, ACKNOWLEDGEMENT = 6, TE_UNSUBSCRIBE_OK = 10;
        private static final Map<Integer, String> NAMES = table(UP_NOTICE, "UP_NOTICE", REJECTED_MSG_ERROR, "REJECTED_MSG_ERROR",
                ACKNOWLEDGEMENT, "ACKNOWLEDGEMENT", TE_UNSUBSCRIBE_OK, "TE_UNSUBSCRIBE_OK");

        public static String toString(int code) {
            return name(NAMES, "SESSION_EVENT", code);
        }
    }

    public static class FlowEventCode {
        public static final int UP_NOTICE = 0, ACTIVE = 5, INACTIVE = 6;
        private static final Map<Integer, String> NAMES = table(UP_NOTICE, "UP_NOTICE", ACTIVE, "ACTIVE", INACTIVE, "INACTIVE");

        public static String toString(int code) {
            return name(NAMES, "FLOW_EVENT", code);
        }
    }

    /**
     * Receive statistics; the stand-in counts the indices below, the others stay 0.
     */
    public static class StatRx {
        public static final int DIRECT_BYTES = 0, DIRECT_MSGS = 1, MSGS_ACKED = 6, PERSISTENT_BYTES = 10, PERSISTENT_MSGS = 11,
                NONPERSISTENT_BYTES = 12, NONPERSISTENT_MSGS = 13, TOTAL_BYTES = 16, TOTAL_MSGS = 17, REPLIES = 19,
                REQUESTS_TIMED_OUT = 22, CACHED_MSGS = 25;

        public static int getEnumCount() {
            return 26;
        }
    }

    /**
     * Send statistics; the stand-in counts the indices below, the others stay 0.
     */
    public static class StatTx {
        public static final int TOTAL_BYTES = 0, TOTAL_MSGS = 1, DIRECT_BYTES = 4, DIRECT_MSGS = 5, PERSISTENT_BYTES = 6,
                NONPERSISTENT_BYTES = 7, PERSISTENT_MSGS = 8, NONPERSISTENT_MSGS = 9, REQUESTS = 21, CACHE_REQUESTS = 23,
                MSGS_CONFIRMED = 24;

        public static int getEnumCount() {
            return 25;
        }
    }
}
