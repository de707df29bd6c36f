/*
 * Turns text into UTF-8 bytes and back, splits delimited text, and keeps yes/no flags in RMS. Each
 * flag is the presence of a record in its own record store. saveLicense and isVerified use the
 * verified store, while activateLicense, isLicensed and hasTried all use the tried store. Each
 * flag call opens and closes its store itself, so the calls need no particular order.
 */
import javax.microedition.rms.RecordStore;

/**
 * Text and licence helpers kept in RMS. Text is stored as plain UTF-8. The bought licence is set
 * only after a successful code verification; the multiplayer flag records that the one free try
 * has been used.
 */
public final class LicenseStore {

    /**
     * A flag counts as set when this store holds at least one record; the record's content is
     * never read.
     */
    private static final String VERIFIED_STORE = "PY_LICENSE";
    private static final String TRIED_STORE = "PY_TRIED";

    private LicenseStore() {
    }

    public static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform default encoding when UTF-8 is unsupported, the same
            // fallback decode uses.
            return text.getBytes();
        }
    }

    public static byte[] toBytes(String text) {
        return encode(text);
    }

    public static String decode(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }

    public static String fromBytes(byte[] data, int offset, int length) {
        return decode(data, offset, length);
    }

    /** Splits text at each separator, keeping empty fields: "a``b" gives "a", "", "b". */
    public static String[] split(String text, char separator) {
        java.util.Vector fields = new java.util.Vector();
        // Each field runs from start to the next separator. For "a," the loop adds "a" and the
        // final add gives "". Text with no separator, including empty text, gives one field
        // holding the whole text.
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            fields.addElement(text.substring(start, end));
            start = end + 1;
        }
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    public static void saveLicense() {
        setFlag(VERIFIED_STORE);
    }

    public static boolean isVerified() {
        return hasFlag(VERIFIED_STORE);
    }

    public static void activateLicense() {
        setFlag(TRIED_STORE);
    }

    public static boolean isLicensed() {
        return hasFlag(TRIED_STORE);
    }

    public static boolean hasTried() {
        return hasFlag(TRIED_STORE);
    }

    private static void setFlag(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only the first call adds a record, so setting a flag twice still leaves one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(encode("1"), 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean hasFlag(String name) {
        boolean set = false;
        try {
            // Opening with create true means checking a flag that was never set creates an empty
            // store. Any exception leaves the answer false.
            RecordStore store = RecordStore.openRecordStore(name, true);
            set = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return set;
    }
}
