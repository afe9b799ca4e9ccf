/*
 * Stand-in for a USB laser printer behind android.hardware.usb.UsbDeviceConnection (Robolectric's
 * own shadow pipes OUT into IN). The printer keeps every OUT byte as its input, reads the PJL in it
 * (a UEL starts PJL, ENTER LANGUAGE hands the rest to the print language until the next UEL),
 * answers INFO and ECHO the way PJL does (the command, its lines, a form feed) on the IN endpoint,
 * and answers the printer-class requests GET_DEVICE_ID and GET_PORT_STATUS. It is a Samsung SPL3
 * laser with duplex and two trays, ready and online.
 */
package com.velsaza.printer.host;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    static final String MFG = "Samsung", MDL = "M2825ND Series";
    static final String DEVICE_ID = "MFG:" + MFG + ";CMD:SPL,FWV,PIC,BDN,EXT,PJL;MDL:" + MDL
            + ";CLS:PRINTER;CID:SA_SPL3;MODE:SPL3,R000105;";
    static final String[] TRAYS = {"TRAY1", "MANUAL"};
    static final String[] LANGS = {"SPL3", "PJL"};
    // IEEE 1284 port status: selected, no error, paper in
    static final int PORT_READY = 0x18;
    private static final byte[] UEL = "\u001b%-12345X".getBytes(StandardCharsets.ISO_8859_1);

    /** One printer's side: all it took in, the replies it queued, and where its PJL reader is. */
    static final class Printer {
        final ByteArrayOutputStream input = new ByteArrayOutputStream(), replies = new ByteArrayOutputStream();
        int replied = 0, uel = 0;
        final StringBuilder line = new StringBuilder();
        boolean pjl = false;
    }
    // each attached device is its own printer, whichever connection reaches it
    private static final Map<UsbDevice, Printer> printers = new IdentityHashMap<UsbDevice, Printer>();

    /** A printer whose buffer is full takes no bytes: each OUT transfer fails. */
    public static volatile boolean full = false;

    @RealObject UsbDeviceConnection real;

    private Printer printer() {
        UsbDevice d = ReflectionHelpers.getField(real, "mDevice");
        synchronized (printers) {
            Printer p = printers.get(d);
            if (p == null) printers.put(d, p = new Printer());
            return p;
        }
    }

    /** This printer as a device: printer class (interface class 7, bulk OUT 0x01 and IN 0x82). */
    public static UsbDevice device() {
        UsbInterface itf = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        itf.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        UsbConfiguration cfg = new UsbConfiguration(1, "", 0xC0, 1);
        cfg.setInterfaces(new Parcelable[] { itf });
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04E8, 0x3301, 0, 0, 0, MFG,
                MDL, "1.00", new UsbConfiguration[] { cfg }, "SN1",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** Everything the printer on this device has taken in on its OUT endpoint. */
    public static byte[] received(UsbDevice d) {
        Printer p;
        synchronized (printers) { p = printers.get(d); }
        if (p == null) return new byte[0];
        synchronized (p) { return p.input.toByteArray(); }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) { return true; }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int length, int timeout) {
        return bulkTransfer(ep, buf, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int length, int timeout) {
        Printer p = printer();
        synchronized (p) {
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (full) return -1;
                p.input.write(buf, off, length);
                for (int i = off; i < off + length; i++) take(p, buf[i] & 0xFF);
                p.notifyAll();
                return length;
            }
            // IN: what is waiting, or -1 once the timeout has passed
            long end = System.currentTimeMillis() + timeout;
            while (p.replies.size() == p.replied && System.currentTimeMillis() < end) {
                try { p.wait(Math.max(1, end - System.currentTimeMillis())); }
                catch (InterruptedException e) { return -1; }
            }
            int n = Math.min(length, p.replies.size() - p.replied);
            if (n <= 0) return -1;
            System.arraycopy(p.replies.toByteArray(), p.replied, buf, off, n);
            p.replied += n;
            return n;
        }
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int length, int timeout) {
        if (type != (UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01) || buf == null) return -1;
        if (request == 0) {            // GET_DEVICE_ID: two length bytes (big-endian, counting themselves), then the id
            byte[] id = DEVICE_ID.getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = new byte[id.length + 2];
            all[0] = (byte) (all.length >> 8); all[1] = (byte) all.length;
            System.arraycopy(id, 0, all, 2, id.length);
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buf, 0, n);
            return n;
        }
        if (request == 1 && length >= 1) { buf[0] = (byte) PORT_READY; return 1; }   // GET_PORT_STATUS
        return -1;
    }

    // one byte of the printer's input: UEL switches to PJL, lines are PJL commands until ENTER
    private static void take(Printer p, int c) {
        if (c == (UEL[p.uel] & 0xFF)) {
            if (++p.uel == UEL.length) { p.uel = 0; p.pjl = true; p.line.setLength(0); return; }
        } else p.uel = c == UEL[0] ? 1 : 0;
        if (!p.pjl) return;
        if (c != '\n') { if (p.line.length() < 4096) p.line.append((char) c); return; }
        String cmd = p.line.toString().trim(); p.line.setLength(0);
        String up = cmd.toUpperCase();
        if (up.startsWith("@PJL ENTER")) p.pjl = false;
        else if (up.startsWith("@PJL INFO ")) reply(p, cmd, info(up.substring(10).trim()));
        else if (up.startsWith("@PJL ECHO")) reply(p, cmd, null);
    }

    private static void reply(Printer p, String cmd, String body) {
        String r = cmd + "\r\n" + (body == null ? "" : body.replace("\n", "\r\n") + "\r\n") + "\f";
        p.replies.write(r.getBytes(StandardCharsets.ISO_8859_1), 0, r.length());
    }

    private static String info(String cat) {
        if (cat.equals("ID")) return "\"" + MFG + " " + MDL + "\"";
        if (cat.equals("STATUS")) return "CODE=10001\nDISPLAY=\"Ready\"\nONLINE=TRUE";
        if (cat.equals("SOURCES")) return String.join("\n", TRAYS);
        if (cat.equals("CONFIG")) return "IN TRAYS [" + TRAYS.length + " ENUMERATED]\n\t" + String.join("\n\t", TRAYS)
                + "\nDUPLEX\nLANGUAGES [" + LANGS.length + " ENUMERATED]\n\t" + String.join("\n\t", LANGS)
                + "\nMEMORY=131072";
        if (cat.equals("VARIABLES")) return "COPIES=1 [2 RANGE]\n\t1\n\t999\nPAPER=A4 [2 ENUMERATED]\n\tA4\n\tLETTER"
                + "\nDUPLEX=OFF [2 ENUMERATED]\n\tOFF\n\tON\nBINDING=LONGEDGE [2 ENUMERATED]\n\tLONGEDGE\n\tSHORTEDGE"
                + "\nECONOMODE=OFF [2 ENUMERATED]\n\tOFF\n\tON";
        return "?";
    }
}
