/*
 * Maps printer status replies from PJL @DEVINFO text, IPP printer-state with its reasons, and the
 * JetDirect status byte onto one of six fixed state strings, with null meaning no usable signal.
 * fromPjl takes the reply body and the display text as separate arguments; pjlDisplay extracts
 * that text and pjlOnline reads the online flag that fromPjl checks first. All methods are static
 * and share no state.
 */
package com.velsaza.printer;

/**
 * Turns raw printer telemetry into one typed state.
 *
 * States (stable wire strings):
 *   ready | busy | paper | error | offline | stopped
 * A null result means no usable signal.
 *
 * Pure functions only. Sources:
 *   1. PJL @DEVINFO "ONLINE"
 *   2. PJL @DEVINFO "DISPLAY" — the display text keywords are mapped from
 *   3. IPP printer-state + printer-state-reasons
 *   4. JetDirect port-9100 status byte
 */
public final class PrinterState {

    private PrinterState() {}

    public static final String READY = "ready";
    public static final String BUSY = "busy";
    public static final String PAPER = "paper";
    public static final String ERROR = "error";
    public static final String OFFLINE = "offline";
    public static final String STOPPED = "stopped";

    /**
     * Decode the JetDirect port-9100 status byte. Returns null when none of the
     * low four bits is set or no state can be derived.
     */
    public static String fromPortByte(int b) {
        // Bit 0 outranks every other bit. For example, 0x03 gives PAPER, 0x02 gives BUSY, 0x0A
        // (bits 1 and 3) gives READY, and 0x04 gives null because only bit 2 is set.
        if ((b & 0x0F) == 0) return null;
        if ((b & 0x01) != 0) return PAPER;
        boolean busy = (b & 0x02) != 0;
        boolean noError = (b & 0x08) != 0;
        if (busy && noError) return READY;
        if (busy) return BUSY;
        return null;
    }

    /** Extract the printer "DISPLAY" text from a PJL @DEVINFO reply, or null. */
    public static String pjlDisplay(String body) {
        if (body == null) return null;
        // The key is found case-insensitively, and the value runs to the end of its line.
        // Surrounding double quotes are removed, so DISPLAY="PAPER OUT" yields PAPER OUT, and a
        // blank value yields null.
        int i = body.toUpperCase().indexOf("DISPLAY=");
        if (i < 0) return null;
        String rest = body.substring(i + "DISPLAY=".length());
        int nl = rest.indexOf('\n');
        if (nl >= 0) rest = rest.substring(0, nl);
        rest = rest.trim();
        if (rest.startsWith("\"")) {
            int q2 = rest.indexOf('"', 1);
            if (q2 > 0) rest = rest.substring(1, q2);
        }
        rest = rest.replace("\r", "").trim();
        return rest.isEmpty() ? null : rest;
    }

    /**
     * PJL @DEVINFO ONLINE flag. Returns
     * Boolean.TRUE / Boolean.FALSE / null (not reported).
     */
    public static Boolean pjlOnline(String body) {
        if (body == null) return null;
        // Spaces are dropped first so that ONLINE = FALSE also matches; TRUE is checked before
        // FALSE.
        String up = body.toUpperCase().replace(" ", "");
        if (up.contains("ONLINE=TRUE")) return Boolean.TRUE;
        if (up.contains("ONLINE=FALSE")) return Boolean.FALSE;
        return null;
    }

    /**
     * Map a PJL @DEVINFO reply to a state. Offline → OFFLINE; display keywords →
     * paper/error/busy/ready; null when the body is empty or no keyword matches.
     */
    public static String fromPjl(String body, String display) {
        if (body == null || body.trim().isEmpty()) return null;
        // An explicit offline flag outranks any display text, while a missing flag does not make
        // the printer offline.
        if (Boolean.FALSE.equals(pjlOnline(body))) return OFFLINE;
        String msg = display == null ? "" : display.toUpperCase();
        // Order matters: jam, cover and door faults are checked before paper words, so a display
        // of PAPER JAM maps to ERROR, not PAPER.
        if (msg.contains("JAM")) return ERROR;
        if (msg.contains("COVER") || msg.contains("DOOR")) return ERROR;
        if (msg.contains("PAPER") || msg.contains("TRAY") || msg.contains("LOAD")) return PAPER;
        if (msg.contains("ERROR") || msg.contains("FAIL") || msg.contains("MALFUNCTION")) return ERROR;
        if (msg.contains("PRINTING") || msg.contains("BUSY") || msg.contains("PROCESSING")) return BUSY;
        if (msg.contains("READY") || msg.contains("IDLE") || msg.contains("POWER SAVE")
                || msg.contains("POWERSAVE") || msg.contains("SLEEP")) return READY;
        return null;
    }

    /** Map an IPP printer-state (3/4/5) + the reasons list to a state. */
    public static String fromIpp(String ippState, String reasons) {
        int code;
        try {
            // A missing or non-numeric state makes the result null.
            code = Integer.parseInt(ippState == null ? "" : ippState.trim());
        } catch (Throwable t) {
            return null;
        }
        String r = reasons == null ? "" : reasons.toLowerCase();
        // Reasons are matched as substrings, so suffixed keywords such as media-empty-warning also
        // count.
        boolean noPaper = r.contains("media-empty") || r.contains("media-needed")
                || r.contains("input-tray-missing");
        boolean fault = r.contains("jam") || r.contains("cover-open")
                || r.contains("door-open") || r.contains("fuser-over-temp");
        // State 4 is BUSY whatever the reasons; state 5 becomes PAPER only when paper is missing;
        // state 3 reports missing paper first, then faults, then READY.
        if (code == 4) return BUSY;                         // processing
        if (code == 5) return noPaper ? PAPER : STOPPED;     // stopped
        if (code == 3) return noPaper ? PAPER : (fault ? ERROR : READY);
        return null;                                         // unknown ipp-state
    }
}
