/*
 * Persists arrays of booleans, bytes and 24-bit ints as records in a single MIDP record store,
 * each addressed by record ID. Each public read or write opens the store, does one getRecord or
 * setRecord, then closes it. Between calls the static store field is therefore null. The
 * constructor checks whether the store holds at least a given number of records and sets
 * recordsMissing if it does not. createRecord appends zero-filled records of the right size, which
 * the write methods then overwrite by ID. Ints take three bytes each in both writeInts and
 * readInts, so a reader must ask for the same count that was written.
 */
package brirolio;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

class RecordStoreHelper {

    /**
     * Source of the initial record contents: createRecord copies its first tam bytes, so new
     * records start as zeros.
     */
    private static final byte[] blankRecord = new byte[] {
            0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0,
            0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0
    };
    /**
     * Shared handle. openStore opens only when this is null, and closeStore resets it to null.
     */
    private static RecordStore store = null;
    /**
     * Set to true by the constructor check when fewer records exist than requested; nothing here
     * sets it back to false.
     */
    public static boolean recordsMissing = false;

    private static int[] lengths = null;



    /**
     * Errors from the check are printed rather than thrown, so construction itself does not fail
     * on store errors.
     */
    public RecordStoreHelper(int numRegistros){
        try {
            checkRecordCount(numRegistros);
            System.out.println("registro instanciado");
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if absent, compares its record count with numRegistros, then
     * closes it again. For example, 3 existing records with numRegistros 5 sets recordsMissing.
     */
    private static final void checkRecordCount(int numRegistros) throws RecordStoreException {
        try {
            if (store == null) {
                openStore();
            }
            if(store.getNumRecords()<numRegistros){
                recordsMissing = true;
            }
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The true argument makes openRecordStore create the store on first use. Exceptions are
     * printed and leave store null.
     */
    private static void openStore(){
        if(store == null) {
            try {
                store = RecordStore.openRecordStore("aab55d5", true);
                System.out.println("registro abierto");
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }
    private static void closeStore(){
        if(store != null) {
            try {
                store.closeRecordStore();
                System.out.println("registro cerrado");
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            store = null;
        }
    }
    /**
     * Appends a new record, whose ID the store assigns, sized by tipo. Type 2 reserves three bytes
     * per int; any other type reserves one byte per element. For example, tipo 2 with longitud 4
     * gives 12 bytes.
     */
    public static void createRecord(byte tipo, byte longitud){
        if(store==null)openStore();
        int tam = longitud;
        try {
            // type 2 holds ints, stored as 3 bytes each
            if(tipo == 2){
                tam =longitud* 3;
            }
            store.addRecord(blankRecord,0,tam);
            System.out.println("Creado registro tipo "+tipo+", longitud "+tam);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        closeStore();
        store = null;
    }
    /**
     * Encodes true as 1 and false as 0, one byte per element, replacing the record's whole
     * contents; readBooleans decodes this layout.
     */
    public static void writeBooleans(byte idRegistro , boolean datos[]){
        int longitud = datos.length;
        byte[] data = new byte[longitud];
        for(int i=0; i<longitud; i++){
            if(datos[i]) data[i] = 1;
            else data[i] = 0;
        }
        // The finally block closes the store whether setRecord succeeds or throws, so store is
        // null again after the call.
        try {
            openStore();
            store.setRecord(idRegistro,data,0,longitud);
            System.out.println("escritas booleanas en ID "+idRegistro);
            for(int i=0; i<data.length; i++)
                System.out.print(",  "+(data[i]));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
    }
    /**
     * Writes the array unchanged as the record's new contents; readBytes returns it as stored.
     */
    public static void writeBytes(byte idRegistro , byte datos[]){
        int longitud = datos.length;
        try {
            openStore();
            store.setRecord(idRegistro,datos,0,longitud);
            System.out.println("escrito booleanas en ID "+idRegistro);
            for(int i=0; i<datos.length; i++)
                System.out.print(",  "+(datos[i]));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
    }

    /**
     * Packs each int into three consecutive bytes via intToBytes, so element i occupies bytes 3i
     * to 3i+2. For example, {1, 258} becomes 0,0,1, 0,1,2.
     */
    public static void writeInts(byte idRegistro, int datos[]){
        int datosLongitud = datos.length;
        lengths = new int[datosLongitud];
        byte[] data = new byte[datosLongitud*3];

        for(int i=0; i<datosLongitud ; i++) {
            byte[] integer = intToBytes(datos[i]);
            int j =0;
            // Copies the three bytes of value i into its slot. intToBytes always returns exactly
            // three bytes, so j reaches 3 just as k reaches the end of the slot.
            for(int k = i*3; k<(i+1)*3; k++) {
                if(j<integer.length) {
                    data[k] = integer[j];
                    j++;
                }
                else {
                    System.out.println();
                    lengths[i] = integer.length;
                    break;
                }
            }
        }
        try {
            openStore();
            store.setRecord(idRegistro,data,0,data.length);
            System.out.println("escrito INTS en ID "+idRegistro);
            for(int i=0; i<data.length; i++)
                System.out.print(",  "+(data[i]));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
    }
    // keeps only the lower 24 bits, big-endian
    private static byte[] intToBytes(int valor) {
        // For example, 70000 is 0x011170 and gives the bytes 1, 17, 112. Any bits above the low 24
        // are lost.
        return new byte[]{
                (byte)((valor & 0x00ff0000) >> 16),
                (byte)((valor & 0x0000ff00) >> 8),
                (byte)((valor & 0x000000ff) >> 0)};
    }

    /**
     * Any stored byte other than 1 reads as false. longitud sets the result size, and entries past
     * the end of a shorter record stay false.
     */
    public static boolean[] readBooleans(int idRegistro,int longitud){
        boolean[] ret = new boolean[longitud];
        try {
            openStore();
            byte[] data = store.getRecord(idRegistro);
            System.out.println("leido booleanas en ID "+idRegistro);
            for(int i=0; i<data.length; i++)
                System.out.print(",  "+(data[i]));
            for( int i=0; i<data.length; i++){if(data[i]==1)ret[i]=true;else ret[i] = false;}
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
        return ret;
    }
    /**
     * longitud is not used. The result is the record's full contents, or null if getRecord throws.
     */
    public static byte[] readBytes(int idRegistro,int longitud){
        byte[] data = null ;
        try {
            openStore();
            data = store.getRecord(idRegistro);
            System.out.println("leido bytes en ID "+idRegistro);
            for(int i=0; i<data.length; i++)
                System.out.print(",  "+(data[i]));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
        return data;
    }

    /**
     * Rebuilds each int from three big-endian bytes, reading longitud values from the start of the
     * record. For example, the bytes 1, 17, 112 give 65536 + 4352 + 112 = 70000. Negative ints
     * come back positive: -1 is stored as 255,255,255 and reads as 16777215.
     */
    public static int[] readInts(int idRegistro,int longitud) {
        int[] ret = new int[longitud];
        try {
            openStore();
            byte[] data = store.getRecord(idRegistro);
            int j = 0, a=10, b=10, c=10;
            for(int i=0; i<ret.length; i++ ){
                a = data[j]; b = data[j+1]; c = data[j+2];
                // Java bytes are signed, so a stored 0xFF arrives as -1; adding 256 restores the
                // 0..255 value before shifting.
                if(a<0) a+=256;
                if(b<0) b+=256;
                if(c<0) c+=256;
                ret[i] = (((a) << 16) | ((b) << 8) | ((c)));
                j+=3;
            }
            System.out.println("leido enteros en ID "+idRegistro);
            for(int i=0; i<data.length; i++)
                System.out.print(",  "+(data[i]));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
        return ret;
    }
}
