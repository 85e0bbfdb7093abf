/*
 * Wraps MIDP record stores in static calls, each of which opens a store by name, does one
 * operation and closes it again, so no store stays open between calls. Failures never propagate:
 * ensureStore and writeRecord report false, appendRecord returns -1, readRecord returns the
 * one-byte array {-1} and deleteStore does nothing. Of the store operations, only ensureStore can
 * create a store; the rest open with creation off and fail on a missing store.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class Storage {
    public static final boolean ensureStore(String store){
        try{
            RecordStore rs = RecordStore.openRecordStore(store, true);// open or create the store
            rs.closeRecordStore();
		return true;
	 }
	 catch(Exception e){
		return false;
	 }
    }

    public static final void deleteStore(String store){
        try{
            RecordStore.deleteRecordStore(store);
	 }
	 catch(Exception e){}
    }

    /**
     * Any failure to open, not only a missing store, reads as absent.
     */
    public static final boolean storeExists(String store){
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
	        rs.closeRecordStore();
	        return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    public static final int appendRecord(String store, byte[] data){
        int recordId = -1;
        RecordStore rs = null;
        try{
            rs = RecordStore.openRecordStore(store, false);
            recordId = rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // rs is still null if opening failed; the exception from closing it is swallowed as
            // well.
            try{ rs.closeRecordStore(); } catch(Exception e2){}
        }

        return recordId;
    }

    public static final boolean writeRecord(String store, int recordId, byte[] data){
        RecordStore rs = null;

     	try {
        	rs = RecordStore.openRecordStore(store, false);
			rs.setRecord(recordId, data, 0, data.length);
			rs.closeRecordStore();
		}

     	catch(Exception e) {
		   try{ rs.closeRecordStore(); } catch(Exception e2){}
		   return false;
		}
		return true;
       }

    public static final byte[] readRecord(String store, int recordId){
        byte[] data = null;
        RecordStore rs = null;

		try{
			rs = RecordStore.openRecordStore(store, false);
			// The buffer is sized from the record itself, so getRecord fills it exactly.
			data = new byte[rs.getRecordSize(recordId)];
			rs.getRecord(recordId, data, 0);
			rs.closeRecordStore();
		}

		catch(Exception e){
			try{ rs.closeRecordStore(); } catch(Exception e2){}
			return new byte[]{-1};
		}
		return data;
    }


    public static final DataInputStream openResourceStream(String filename) {
        try{
            return new DataInputStream(filename.getClass().getResourceAsStream(filename));
        }
        catch(Exception e){
            return null;
        }
    }
}
