/*
 * Keeps the app's SQLite store of messages, sets with their fish entries, and remembered Bluetooth
 * devices, turning model objects into rows and back. SQLiteOpenHelper opens the database on the
 * first getReadableDatabase or getWritableDatabase call and runs onCreate for a new file or
 * onUpgrade for an older schema version. Sets and their fish rows are linked through set_id;
 * deleteSet removes both in one transaction, and restoreSet writes them back in one transaction
 * that restoreFish joins. Messages are soft-deleted through is_deleted and filtered out when read,
 * and send states are translated between enum values and contract integer codes in addMessage,
 * updateMessage and getMessages.
 */
package com.bribevia.zlogbook.data;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "ZSos.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a schema
     * change needs both a new oldVersion block there and the same change in the CREATE statements
     * here, or new installs and upgraded ones end up with different tables.
     */
    public static final int DATABASE_VERSION = 8;

    /**
     * Schema for new installs, which must match what onUpgrade produces from older versions.
     * buoy_msg_id stays NULL when the model carries -1, and is_deleted marks soft-deleted rows;
     * addMessage always writes is_deleted explicitly, so its column default is not what an insert
     * through this class gets.
     */
    private static final String CREATE_MESSAGES =   "CREATE TABLE messages (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "content TEXT NOT NULL," +
            "date LONG NOT NULL," +
            "buoy TEXT NOT NULL," +
            "sender TEXT," +
            "buoy_msg_id INT," +
            "send_state INT NOT NULL DEFAULT 0," +
            "is_new INT NOT NULL DEFAULT 1," +
            "is_deleted INT NOT NULL DEFAULT 1" +
            ")";

    /**
     * Every column except _id, legal and estado_envio may be NULL, which createEmptySet needs when
     * it inserts a row with no values, and getSets treats a NULL column as an unset field.
     * Timestamps are declared TEXT but are read back with getLong.
     */
    private static final String CREATE_SETS =   "CREATE TABLE sets (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "s_latitude DOUBLE," +
            "s_longitude DOUBLE," +
            "s_timestamp TEXT," +
            "s_automatic INT," +
            "e_latitude DOUBLE," +
            "e_longitude DOUBLE," +
            "e_timestamp TEXT," +
            "e_automatic INT," +
            "boya TEXT," +
            "id_mensaje INT," +
            "legal INT NOT NULL DEFAULT 0," +
            "estado_envio INT NOT NULL DEFAULT 0" +
            ")";

    /**
     * Each fish row points to one set through set_id; sort_order keeps the display order within
     * that set, and code holds the FishType constant name that getSets turns back with
     * FishType.valueOf.
     */
    private static final String CREATE_SET_FISHES = "CREATE TABLE set_fishes (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "code TEXT NOT NULL," +
            "quantity INTEGER NOT NULL," +
            "set_id INTEGER NOT NULL, " +
            "sort_order INTEGER NOT NULL DEFAULT 0, " +
            "CONSTRAINT set_fishes_set_id_fk FOREIGN KEY (set_id) REFERENCES sets (_id)" +
            ")";

    /**
     * Serves the per-set query in getSets, which filters on set_id and orders by sort_order.
     * Created both in onCreate and in the version-4 upgrade step.
     */
    private static final String CREATE_SET_FISHES_INDEX =
            "CREATE INDEX set_fishes_set_id_sort_order_idx ON set_fishes (set_id, sort_order)";

    /**
     * Built from the DeviceContract names so the schema and the queries below share one spelling.
     * mac has no UNIQUE constraint, so the same address can be stored more than once and the
     * lookups below read at most one matching row.
     */
    private static final String CREATE_DEVICES = "CREATE TABLE " + DeviceContract.DeviceEntry.TABLE_NAME + " (" +
            DeviceContract.DeviceEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DeviceContract.DeviceEntry.MAC + " TEXT NOT NULL," +
            DeviceContract.DeviceEntry.DISPLAY_NAME + " TEXT," +
            DeviceContract.DeviceEntry.PASSWORD + " TEXT" +
            ")";



    /**
     * Only records the file name and version; the file is opened, and created or upgraded, lazily
     * on the first database call.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }



    /**
     * Inserts one device row from its MAC, display name and password. The new row id is discarded,
     * and a failed insert returns -1 without throwing, so it passes silently.
     */
    public void addDevice(DeviceData device) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(DeviceContract.DeviceEntry.MAC, device.getMac());
        values.put(DeviceContract.DeviceEntry.DISPLAY_NAME,        device.getDisplayName());
        values.put(DeviceContract.DeviceEntry.PASSWORD,            device.getPassword());

        db.insert(DeviceContract.DeviceEntry.TABLE_NAME, null, values);
    }

    /**
     * Appends a fish at the end of the set's order: its position is the set's current fish count,
     * so with three fish already in the list the new one gets sort_order 3. The fish is not added
     * to the set's list here, and null is returned when the insert fails.
     */
    public FishData addFishToSet(FishType type, int quantity, SetData set) {
        FishData f = new FishData(type, quantity);
        f.setPosition(set.getFishes().size());
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("code", f.getCode().toString());
        values.put("quantity", f.getQuantity());
        values.put("set_id", set.getId());
        values.put("sort_order", f.getPosition());

        // Reading the new id as MAX(_id) in the same transaction as the insert picks up the row
        // just written, since AUTOINCREMENT ids only grow.
        db.beginTransaction();
        long inserted = db.insert("set_fishes", null, values);
        if (inserted != -1) {
            Cursor cFishId = db.query(
                    "set_fishes",
                    new String[]{"MAX(_id) AS _id"},
                    null,
                    null,
                    null,
                    null,
                    null, "1");
            // An aggregate query always yields exactly one row, so the result of moveToNext is not
            // checked.
            cFishId.moveToNext();
            f.setId(cFishId.getInt(cFishId.getColumnIndex("_id")));
            db.setTransactionSuccessful();
            db.endTransaction();
            cFishId.close();
            return f;
        } else {
            // Ending without setTransactionSuccessful rolls the transaction back; nothing was
            // written in it.
            db.endTransaction();
            return null;
        }
    }

    /**
     * Inserts the message as not deleted and stores the new row id back into the model, which
     * becomes -1 if the insert failed.
     */
    public void addMessage(MessageData message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("content", message.getContent());
        values.put("date", message.getDate());
        values.put("buoy", message.getBuoy());
        values.put("sender", message.getSender());
        // The conditional has type Integer, so a buoy message id of -1 is put as null and stored
        // as NULL, the same marker getMessages maps back to -1.
        values.put(
                "buoy_msg_id",
                message.getBuoyMessageId() != -1 ?
                    message.getBuoyMessageId() : null);
        values.put("is_new", (message.isNew() ? 1 : 0));
        values.put("is_deleted", 0);
        // A null state throws NullPointerException here; a state outside these five cases leaves
        // send_state out, so the column default 0 applies.
        switch (message.getState()) {
            case PENDING:
                values.put("send_state", MessageContract.MessageEntry.MSG_PENDING);
                break;
            case SENDING:
                values.put("send_state", MessageContract.MessageEntry.MSG_SENDING);
                break;
            case SENT:
                values.put("send_state", MessageContract.MessageEntry.MSG_SENT);
                break;
            case ERROR:
                values.put("send_state", MessageContract.MessageEntry.MSG_ERROR);
                break;
            case RECEIVED:
                values.put("send_state", MessageContract.MessageEntry.MSG_RECEIVED);
                break;
        }
        message.setId(db.insert("messages", null, values));
    }

    /**
     * Creates a set row whose nullable columns are all NULL and returns a SetData carrying only
     * the new id, ready to be filled and saved with updateSet.
     */
    public SetData createEmptySet() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();

        // An empty ContentValues cannot form an INSERT, so s_automatic is named as the null column
        // hack: the row is written with s_automatic NULL and every other column NULL or at its
        // default.
        db.insert("sets", "s_automatic", values);

        // The id is read back as the highest _id within the same transaction, not from the return
        // value of insert.
        Cursor cSetId = db.query(
                "sets",
                new String[]{"MAX(_id) AS _id"},
                null,
                null,
                null,
                null,
                null,
                "1");
        cSetId.moveToNext();
        SetData set = new SetData(cSetId.getInt(cSetId.getColumnIndex("_id")));
        db.setTransactionSuccessful();
        cSetId.close();
        db.endTransaction();
        return set;
    }

    /**
     * Removes only this fish row by id; the remaining fish keep their sort_order, so their
     * numbering can have a gap unless the caller rewrites it with updatePositions.
     */
    public void deleteFish(FishData fish) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete(
                "set_fishes",
                "_id=?",
                new String[]{Integer.toString(fish.getId())});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Soft delete: sets is_deleted to 1 and keeps the row, so getMessages stops returning it,
     * while exists still matches it because exists does not look at is_deleted.
     */
    public void deleteMessage(MessageData message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("is_deleted", 1);

        db.update(
                "messages",
                values,
                "_id = ?",
                new String[]{Long.toString(message.getId())});
    }

    /**
     * Deletes the fish rows before the set row, inside one transaction, so no fish row is left
     * pointing to a set that is gone.
     */
    public void deleteSet(SetData set) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete(
                "set_fishes",
                "set_id=?",
                new String[]{Integer.toString(set.getId())});
        db.delete(
                "sets",
                "_id=?",
                new String[]{Integer.toString(set.getId())});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reports whether any row, deleted or not, has the same content, date, buoy and sender;
     * is_new, state and ids are not compared. Only whether a row comes back matters, so the
     * selected columns are never read.
     */
    public boolean exists(MessageData message) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cExisting = db.query(
                "messages",
                new String[]{
                        "_id",
                        "content",
                        "date",
                        "buoy",
                        "is_new"},
                //            0               1           2        3         4
                // A null sender is matched with IS NULL and left out of the arguments, which take
                // no null.
                "content = ? AND date = ? AND buoy = ? AND " + (message.getSender() == null ? "sender IS NULL" : "sender = ?"),
                Arrays.copyOf(new String[]{
                        message.getContent(),
                        Long.toString(message.getDate()),
                        message.getBuoy(),
                        message.getSender()}, message.getSender() == null ? 3 : 4),
                null,
                null,
                null,
                "1");
        boolean ret = cExisting.moveToNext();
        cExisting.close();
        return ret;
    }

    /**
     * Loads every message not soft-deleted, ordered by date in SQL and then sorted again with
     * Collections.sort, so the final order is the natural ordering MessageData defines.
     */
    public List<MessageData> getMessages() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cMessages = db.query(
                "messages",
                new String[]{
                        "_id",
                        "content",
                        "date",
                        "buoy",
                        "buoy_msg_id",
                        "is_new",
                        "send_state",
                        "sender"},
                //            0               1           2       3                   4                           5           6                   7
                "is_deleted = 0",
                null,
                null,
                null,
                "date");
        List<MessageData> messages = new ArrayList<>();
        while (cMessages.moveToNext()) {
            // A NULL sender column gives a null sender and a NULL buoy_msg_id gives -1, the
            // reverse of how addMessage and updateMessage store those values.
            MessageData message = new MessageData(
                    cMessages.getString(1),
                    cMessages.getLong(2),
                    cMessages.isNull(7) ?
                        null :
                        cMessages.getString(7),
                    cMessages.isNull(4) ?
                            -1 :
                            cMessages.getInt(4),
                    cMessages.getInt(5) != 0);
            message.setId(cMessages.getInt(0));
            message.setBuoy(cMessages.getString(3));
            // A send_state code matching none of the cases leaves the message in whatever state
            // its constructor gave it.
            if (!cMessages.isNull(6)) {
                switch (cMessages.getInt(6)) {
                    case MessageContract.MessageEntry.MSG_ERROR:
                        message.setState(MessageData.MessageState.ERROR);
                        break;
                    case MessageContract.MessageEntry.MSG_PENDING:
                        message.setState(MessageData.MessageState.PENDING);
                        break;
                    case MessageContract.MessageEntry.MSG_SENDING:
                        message.setState(MessageData.MessageState.SENDING);
                        break;
                    case MessageContract.MessageEntry.MSG_SENT:
                        message.setState(MessageData.MessageState.SENT);
                        break;
                    case MessageContract.MessageEntry.MSG_RECEIVED:
                        message.setState(MessageData.MessageState.RECEIVED);
                        break;
                }
            }
            messages.add(message);
        }
        cMessages.close();
        Collections.sort(messages);
        return messages;
    }

    /**
     * Builds every set in _id order, then runs a second query for each set's fish, so one call
     * makes one query per set plus one. Columns left NULL, as createEmptySet leaves them, are
     * skipped and the matching fields stay unset.
     */
    public List<SetData> getSets() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cSets = db.query(
                "sets",
                new String[]{
                        "_id",
                        "s_timestamp",
                        "s_latitude",
                        "s_longitude",
                        "s_automatic",
                        "e_timestamp",
                        "e_latitude",
                        "e_longitude",
                        "e_automatic",
                        "estado_envio",
                        "boya",
                        "id_mensaje"  },
                //            0               1               2               3               4
                //            5               6               7               8               9
                //            10              11
                null,
                null,
                null,
                null,
                "_id");
        List<SetData> sets = new ArrayList<>();
        while (cSets.moveToNext()) {
            SetData set = new SetData(cSets.getInt(0));
            if (!cSets.isNull(1)) {
                set.getStartPosition().setTimestamp(cSets.getLong(1));
            }
            // Coordinates are applied only when latitude and longitude are both present; one of
            // them alone is ignored.
            if (!cSets.isNull(2) && !cSets.isNull(3)) {
                set.getStartPosition().setCoordinates(cSets.getDouble(2), cSets.getDouble(3));
            }
            if (!cSets.isNull(4)) {
                // Only the value 1 reads as automatic; any other stored number reads as false.
                set.getStartPosition().setAutomatic(cSets.getInt(4) == 1);
            }
            if (!cSets.isNull(5)) {
                set.getEndPosition().setTimestamp(cSets.getLong(5));
            }
            if (!cSets.isNull(6) && !cSets.isNull(7)) {
                set.getEndPosition().setCoordinates(cSets.getDouble(6), cSets.getDouble(7));
            }
            if (!cSets.isNull(8)) {
                set.getEndPosition().setAutomatic(cSets.getInt(8) == 1);
            }
            // A code matching none of the four cases leaves the set in the state its constructor
            // gave it.
            if (!cSets.isNull(9)) {
                switch (cSets.getInt(9)) {
                    case SetContract.SetEntry.SET_CANCELLED:
                        set.setState(SetData.SetState.CANCELLED);
                        break;
                    case SetContract.SetEntry.SET_OPEN:
                        set.setState(SetData.SetState.OPEN);
                        break;
                    case SetContract.SetEntry.SET_SENDING:
                        set.setState(SetData.SetState.SENDING);
                        break;
                    case SetContract.SetEntry.SET_SENT:
                        set.setState(SetData.SetState.SENT);
                        break;
                }
            }
            if (!cSets.isNull(10)) {
                set.setSender(cSets.getString(10));
            }
            if (!cSets.isNull(11)) {
                set.setMessageId(cSets.getInt(11));
            }
            // Fish come back ordered by sort_order and are appended in that order, so addFish
            // receives them already sorted.
            Cursor cFishes = db.query(
                    "set_fishes",
                    new String[]{
                            "_id",
                            "code",
                            "quantity",
                            "sort_order"},
                    //            0               1           2           3
                    "set_id=?",
                    new String[]{Integer.toString(set.getId())},
                    null,
                    null,
                    "sort_order");
            FishData fish;
            while (cFishes.moveToNext()) {
                // FishType.valueOf throws IllegalArgumentException if a stored code names no
                // constant, and that exception ends the whole load.
                fish = new FishData(
                        FishType.valueOf(cFishes.getString(1)),
                        cFishes.getInt(2));
                fish.setId(cFishes.getInt(0));
                fish.setPosition(cFishes.getInt(3));
                set.addFish(fish);
            }
            cFishes.close();
            sets.add(set);
        }
        cSets.close();
        return sets;
    }

    /**
     * Looks up the saved password by the device's address and returns null both when no row exists
     * and when the stored password is NULL; isRemembered tells those two cases apart.
     */
    public String getStoredPassword(BluetoothDevice device) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cDevice = db.query(
                DeviceContract.DeviceEntry.TABLE_NAME,
                new String[]{
                        DeviceContract.DeviceEntry.PASSWORD},
                //              0
                DeviceContract.DeviceEntry.MAC + " = ?",
                new String[]{device.getAddress()},
                null,
                null,
                null,
                Integer.toString(1));
        String password = null;
        if (cDevice.moveToNext()) {
            password = cDevice.getString(0);
        }
        cDevice.close();
        return password;
    }

    /**
     * Selects the constant 1 with LIMIT 1, so only the presence of a row with this MAC is checked.
     */
    public boolean isRemembered(BluetoothDevice device) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cDevice = db.query(
                DeviceContract.DeviceEntry.TABLE_NAME,
                new String[] {"1"},
                DeviceContract.DeviceEntry.MAC + " = ?",
                new String[] {device.getAddress()},
                null,
                null,
                null,
                Integer.toString(1)
        );
        if (cDevice.moveToNext()) {
            cDevice.close();
            return true;
        } else {
            cDevice.close();
            return false;
        }
    }

    /**
     * Runs only when the database file is new and builds the current schema directly, so none of
     * the onUpgrade steps run for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MESSAGES);
        db.execSQL(CREATE_SETS);
        db.execSQL(CREATE_SET_FISHES);
        db.execSQL(CREATE_SET_FISHES_INDEX);
        db.execSQL(CREATE_DEVICES);
    }

    /**
     * The steps are cumulative: each block tests oldVersion <= n with no else, so a database at
     * version 2 runs the blocks for 2 through 7 in order, each assuming the schema the earlier
     * ones left. SQLiteOpenHelper calls this inside a transaction and stores newVersion when it
     * returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database has no devices table, so it is created here.
        if (oldVersion <= 1) {
            db.execSQL(CREATE_DEVICES);
        }
        // Rebuilds messages through a temporary copy into a six-column layout whose buoy column
        // accepts NULL. The copy uses SELECT *, so it expects the old table to have exactly these
        // six columns in this order.
        if (oldVersion <= 2) {
            final String CREATE_TEMP
                    =   "CREATE TABLE _temp_messages (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "content TEXT NOT NULL," +
                    "date LONG NOT NULL," +
                    "buoy TEXT," +
                    "is_new INT NOT NULL DEFAULT 1," +
                    "is_deleted INT NOT NULL DEFAULT 1" +
                    ")";

            db.execSQL(CREATE_TEMP);
            db.execSQL("INSERT INTO _temp_messages(" +
                    "_id," +
                    "content," +
                    "date," +
                    "buoy," +
                    "is_new," +
                    "is_deleted)" +
                    " SELECT * FROM messages");
            // Dropped only after its rows are copied out; the recreated table then takes them back
            // with their original _id values.
            db.execSQL("DROP TABLE messages");
            db.execSQL("CREATE TABLE messages (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "content TEXT NOT NULL," +
                    "date LONG NOT NULL," +
                    "buoy TEXT," +
                    "is_new INT NOT NULL DEFAULT 1," +
                    "is_deleted INT NOT NULL DEFAULT 1" +
                    ")");
            db.execSQL("INSERT INTO messages(" +
                    "_id," +
                    "content," +
                    "date," +
                    "buoy," +
                    "is_new," +
                    "is_deleted)" +
                    " SELECT * FROM _temp_messages");
            db.execSQL("DROP TABLE _temp_messages");
        }
        // Adds the boya and id_mensaje columns to sets; existing rows get NULL in both.
        if (oldVersion <= 3) {
            final String[] CREATE_NEW_COLUMNS = {
                    "ALTER TABLE sets ADD COLUMN boya TEXT",
                    "ALTER TABLE sets ADD COLUMN id_mensaje INT"
            };

            db.execSQL(CREATE_NEW_COLUMNS[0]);
            db.execSQL(CREATE_NEW_COLUMNS[1]);
        }
        // Existing fish all get sort_order 0, so within a set they tie until their positions are
        // rewritten. The index is created only after the ALTER because it needs the new column.
        if (oldVersion <= 4) {
            final String ADD_COLUMN =   "ALTER TABLE set_fishes"
                    + " ADD COLUMN sort_order INTEGER"
                    + " NOT NULL DEFAULT 0";

            db.execSQL(ADD_COLUMN);

            db.execSQL(CREATE_SET_FISHES_INDEX);
        }
        // Rebuilds sets so legal and estado_envio become NOT NULL; COALESCE turns any NULL in
        // those columns into 0 so the copy does not break the new constraint. The SELECT names all
        // thirteen columns, so the old table must already have every one of them.
        if (oldVersion <= 5) {
            final String CREATE_NEW_SETS = "CREATE TABLE _temp_sets (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "s_latitude TEXT," +
                    "s_longitude TEXT," +
                    "s_timestamp TEXT," +
                    "s_automatic INT," +
                    "e_latitude TEXT," +
                    "e_longitude TEXT," +
                    "e_timestamp TEXT," +
                    "e_automatic INT," +
                    "boya TEXT," +
                    "id_mensaje INT," +
                    "legal INT NOT NULL DEFAULT 0," +
                    "estado_envio INT NOT NULL DEFAULT 0" +
                    ")";

            db.execSQL(CREATE_NEW_SETS);
            final String COLS = "_id," +
                    "s_latitude," +
                    "s_longitude," +
                    "s_timestamp," +
                    "s_automatic," +
                    "e_latitude," +
                    "e_longitude," +
                    "e_timestamp," +
                    "e_automatic," +
                    "boya," +
                    "id_mensaje," +
                    "legal," +
                    "estado_envio";
            db.execSQL("INSERT INTO _temp_sets (" + COLS + ") SELECT " +
                    "_id," +
                    "s_latitude," +
                    "s_longitude," +
                    "s_timestamp," +
                    "s_automatic," +
                    "e_latitude," +
                    "e_longitude," +
                    "e_timestamp," +
                    "e_automatic," +
                    "boya," +
                    "id_mensaje," +
                    "COALESCE(legal, 0)," +
                    "COALESCE(estado_envio, 0)" +
                    " FROM sets");
            db.execSQL("DROP TABLE sets");

            // The final table comes from CREATE_SETS, the same statement onCreate uses, so
            // upgraded and new databases share this layout.
            db.execSQL(CREATE_SETS);
            // SELECT * relies on _temp_sets listing its columns in the same order as COLS.
            db.execSQL("INSERT INTO sets"
                            + " (" + COLS + ") SELECT * FROM _temp_sets");
            db.execSQL("DROP TABLE _temp_sets");
        }
        // Adds buoy_msg_id and send_state to messages, then gives every existing row send_state 2;
        // buoy_msg_id stays NULL for them.
        if (oldVersion <= 6) {
            final String ADD_COL
                    =   "ALTER TABLE messages"
                    + " ADD COLUMN ";
            final String[] COLUMNS = {
                    ADD_COL
                        + "buoy_msg_id INT",
                    ADD_COL
                        + "send_state MessageEntry NOT NULL DEFAULT 0"
            };

            db.execSQL(COLUMNS[0]);
            db.execSQL(COLUMNS[1]);
            db.execSQL("UPDATE messages SET send_state = 2");
        }
        // Adds sender and copies each existing row's buoy into it, so an older row ends with
        // sender equal to its buoy.
        if (oldVersion <= 7) {
            db.execSQL("ALTER TABLE messages ADD COLUMN sender TEXT");
            db.execSQL("UPDATE messages SET sender = buoy");
        }
    }



    /**
     * Deletes every row with this MAC, so all copies of an address stored more than once go
     * together.
     */
    public void removeDevice(DeviceData device) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                DeviceContract.DeviceEntry.TABLE_NAME,
                DeviceContract.DeviceEntry.MAC + "=?",
                new String[]{device.getMac()});
    }

    /**
     * Reinserts a fish with its original _id, code, quantity and position under the given set id.
     * It opens and commits its own transaction only when none is active, so when restoreSet calls
     * it, it joins that transaction and commits with it.
     */
    public void restoreFish(int srcSet, FishData fish) {
        SQLiteDatabase db = getWritableDatabase();
        boolean manageTransaction = !db.inTransaction();
        if (manageTransaction) {
            db.beginTransaction();
        }

        ContentValues values = new ContentValues();

        values.put("_id", fish.getId());
        values.put("code", fish.getCode().toString());
        values.put("quantity", fish.getQuantity());
        values.put("sort_order", fish.getPosition());
        values.put("set_id", srcSet);

        // With an explicit _id, the insert returns -1 instead of throwing if that id is already in
        // use, and nothing is written for that fish.
        db.insert("set_fishes", "", values);

        if (manageTransaction) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Reinserts a set with its original _id and then each of its fish through restoreFish, all
     * inside this one transaction.
     */
    public void restoreSet(SetData set) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();

        values.put("_id", set.getId());
        SetData.PositionData start = set.getStartPosition(),
                end = set.getEndPosition();
        // Unset timestamps and coordinates are left out, so those columns stay NULL and getSets
        // reads them as unset again.
        if (start.isTimestampSet()) {
            values.put("s_timestamp", start.getTimestamp());
        }
        if (start.areCoordinatesSet()) {
            values.put("s_latitude", start.getLatitude());
            values.put("s_longitude", start.getLongitude());
        }
        values.put("s_automatic", (start.isAutomatic() ? 1 : 0));
        if (end.isTimestampSet()) {
            values.put("e_timestamp", end.getTimestamp());
        }
        if (end.areCoordinatesSet()) {
            values.put("e_latitude", end.getLatitude());
            values.put("e_longitude", end.getLongitude());
        }
        values.put("e_automatic", (end.isAutomatic() ? 1 : 0));
        // A null state throws NullPointerException here; a state outside these four leaves
        // estado_envio out, so the column default 0 applies.
        switch (set.getState()) {
            case CANCELLED:
                values.put("estado_envio", SetContract.SetEntry.SET_CANCELLED);
                break;
            case OPEN:
                values.put("estado_envio", SetContract.SetEntry.SET_OPEN);
                break;
            case SENT:
                values.put("estado_envio", SetContract.SetEntry.SET_SENT);
                break;
            case SENDING:
                values.put("estado_envio", SetContract.SetEntry.SET_SENDING);
                break;
        }
        values.put("boya", set.getSender());
        values.put("id_mensaje", set.getMessageId());

        if (values.size() > 0) {
            db.insert("sets", "", values);
        }
        for (FishData fish : set.getFishes()) {
            restoreFish(set.getId(), fish);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Does nothing unless relatedSet is true and the buoy is known. Otherwise it marks the set and
     * the message of that buoy carrying this buoy message id as sent; the two tables use different
     * codes for sent, 3 and 2.
     */
    public void setMessageSent(int messageId, boolean relatedSet, String buoy) {
        SQLiteDatabase db = getWritableDatabase();
        if (relatedSet && buoy != null) {
            ContentValues values = new ContentValues();
            values.put("estado_envio", SetContract.SetEntry.SET_SENT);
            // Matches on both the message id and the buoy, so the same message id from another
            // buoy is untouched; any number of rows can match.
            db.update(
                    "sets",
                    values,
                    "id_mensaje = ? AND boya = ?",
                    new String[]{Integer.toString(messageId), buoy});
            // The same ContentValues is reused, so it is cleared first to keep estado_envio out of
            // the messages update.
            values.clear();
            values.put("send_state", MessageContract.MessageEntry.MSG_SENT);
            db.update(
                    "messages",
                    values,
                    "buoy_msg_id = ? AND buoy = ?",
                    new String[]{Integer.toString(messageId), buoy});
            values.clear();
        }
    }

    /**
     * Rewrites only code and quantity; set_id and sort_order stay as stored, and position changes
     * go through updatePositions.
     */
    public void updateFish(FishData fish) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("code", fish.getCode().toString());
        values.put("quantity", fish.getQuantity());

        db.update(
                "set_fishes",
                values,
                "_id=?",
                new String[]{Integer.toString(fish.getId())});
    }

    /**
     * Overwrites every stored field of the row with this id from the model, including is_deleted
     * set back to 0, so updating a soft-deleted message makes it visible to getMessages again.
     * Null and state mapping follow addMessage.
     */
    public void updateMessage(MessageData message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("content", message.getContent());
        values.put("date", message.getDate());
        values.put("buoy", message.getBuoy());
        values.put("sender", message.getSender());
        values.put(
                "buoy_msg_id",
                message.getBuoyMessageId() != -1 ?
                        message.getBuoyMessageId() : null);
        values.put("is_new", (message.isNew() ? 1 : 0));
        values.put("is_deleted", 0);
        switch (message.getState()) {
            case PENDING:
                values.put("send_state", MessageContract.MessageEntry.MSG_PENDING);
                break;
            case SENDING:
                values.put("send_state", MessageContract.MessageEntry.MSG_SENDING);
                break;
            case SENT:
                values.put("send_state", MessageContract.MessageEntry.MSG_SENT);
                break;
            case ERROR:
                values.put("send_state", MessageContract.MessageEntry.MSG_ERROR);
                break;
            case RECEIVED:
                values.put("send_state", MessageContract.MessageEntry.MSG_RECEIVED);
                break;
        }
        db.update(
                "messages",
                values,
                "_id=?",
                new String[]{String.valueOf(message.getId())});
    }

    /**
     * Writes each fish's current position as its sort_order, one UPDATE per fish, with no
     * transaction opened by this method; an empty list writes nothing.
     */
    public void updatePositions(List<FishData> fishes) {
        SQLiteDatabase db = getWritableDatabase();
        for (FishData fish : fishes) {
            ContentValues values = new ContentValues();
            values.put("sort_order", fish.getPosition());
            db.update(
                    "set_fishes",
                    values,
                    "_id=?",
                    new String[]{Integer.toString(fish.getId())});
        }
    }

    /**
     * Writes only is_new; the Boolean is bound as 1 or 0, the same encoding addMessage writes
     * explicitly.
     */
    public void updateReadState(MessageData message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("is_new", message.isNew());

        db.update(
                "messages",
                values,
                "_id = ?",
                new String[]{Long.toString(message.getId())});
    }

    /**
     * Updates the row with this id from the model. Unlike restoreSet it never writes _id, and
     * fields unset in the model are left as stored rather than cleared.
     */
    public void updateSet(SetData set) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        SetData.PositionData start = set.getStartPosition(),
                end = set.getEndPosition();
        if (start.isTimestampSet()) {
            values.put("s_timestamp", start.getTimestamp());
        }
        if (start.areCoordinatesSet()) {
            values.put("s_latitude", start.getLatitude());
            values.put("s_longitude", start.getLongitude());
        }
        values.put("s_automatic", (start.isAutomatic() ? 1 : 0));
        if (end.isTimestampSet()) {
            values.put("e_timestamp", end.getTimestamp());
        }
        if (end.areCoordinatesSet()) {
            values.put("e_latitude", end.getLatitude());
            values.put("e_longitude", end.getLongitude());
        }
        values.put("e_automatic", (end.isAutomatic() ? 1 : 0));
        // Same mapping as restoreSet, but a state outside the four leaves the stored estado_envio
        // unchanged, because an update touches only the columns present in values.
        switch (set.getState()) {
            case CANCELLED:
                values.put("estado_envio", SetContract.SetEntry.SET_CANCELLED);
                break;
            case OPEN:
                values.put("estado_envio", SetContract.SetEntry.SET_OPEN);
                break;
            case SENT:
                values.put("estado_envio", SetContract.SetEntry.SET_SENT);
                break;
            case SENDING:
                values.put("estado_envio", SetContract.SetEntry.SET_SENDING);
                break;
        }
        values.put("boya", set.getSender());
        values.put("id_mensaje", set.getMessageId());

        if (values.size() > 0) {
            db.update(
                    "sets",
                    values,
                    "_id=?",
                    new String[]{Integer.toString(set.getId())});
        }
    }
}
