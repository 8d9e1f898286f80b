/*
 * Wraps the app's SQLite database of ammo profiles, crosshairs, reticle packs and per-file type
 * records. Construction asks the helper to create the database, and open() caches a readable
 * handle in mDb. The whole-table queries, getCrosshairs and getFileType read through that cached
 * handle, so open() must run first. The single-row reads and writes ask the helper for a handle
 * each time and close it afterwards unless the adapter is open. Most public methods lock on the
 * adapter, so calls on one instance run one at a time; the nested classes name each table's
 * columns.
 */
package com.melnetor.inteliscope.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.melnetor.inteliscope.Ammo;
import com.melnetor.inteliscope.Crosshair;
import com.melnetor.inteliscope.ReticlePack;
import com.melnetor.inteliscope.network.remote.data.BumperType;

import java.io.IOException;

public class DataBaseAdapter {

	/**
	 * Table names, spliced directly into the SQL strings below.
	 */
	private static final String AMMO = "ammo";

	private static final String CROSSHAIR = "crosshairs";
	
	private static final String FILES = "files";
	
	private static final String RETICLE_PACKS = "reticlepacks";
	
	private static final String TAG = DataBaseAdapter.class.getSimpleName();
	
	/**
	 * Non-null only between open() and close(). The queries that use it throw a
	 * NullPointerException outside that window.
	 */
	private SQLiteDatabase mDb;
	
	private DataBaseHelper mDbHelper;
	
	/**
	 * Passes the application context so the helper does not hold on to an activity.
	 */
	public DataBaseAdapter(Context pContext) {
		mDbHelper = new DataBaseHelper(pContext.getApplicationContext());
		createDatabase();
	}
	/**
	 * An IOException from the helper is logged and rethrown as an Error. A failed create therefore
	 * makes the constructor fail instead of returning an adapter without a database.
	 */
	public DataBaseAdapter createDatabase() throws SQLException {
		try {
			mDbHelper.createDataBase();
		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}
	/**
	 * Goes through the helper's open and close before asking it for a readable handle. The
	 * cached-handle queries use that handle until close().
	 */
	public DataBaseAdapter open() throws SQLException {
		try {
			mDbHelper.openDataBase();
			mDbHelper.close();
			mDb = mDbHelper.getReadableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}
	
	/**
	 * Nulling mDb makes the single-row methods close the helper themselves again. The
	 * cached-handle queries are unusable until the next open().
	 */
	public void close() {
		mDbHelper.close();
		mDb = null;
	}

	/**
	 * The methods below that read or write single rows close the helper when done, except in an
	 * adapter opened with open(): its mDb is the helper's database, which close() closes then.
	 */
	private void closeHelperUnlessOpen() {
		if (mDb == null) {
			mDbHelper.close();
		}
	}
	/**
	 * The returned cursor already sits on its first row, because moveToNext moves from
	 * before-first to row 0. Callers read it before advancing; on an empty table it is already
	 * past the end. The caller owns the cursor and must close it.
	 */
	public Cursor getAmmoData() {
		synchronized (this) {
			try {
				String sql = "SELECT * FROM " + AMMO + ";";
				Cursor mCur = mDb.rawQuery(sql, null);
				if (mCur != null) {
					mCur.moveToNext();
				}
				return mCur;
			} catch (SQLException mSQLException) {
				Log.e(TAG, "getAmmoData error:" + mSQLException.toString());
				throw mSQLException;
			}
		}
	}
	
	/**
	 * Same contract as getAmmoData: the cursor is positioned on the first row and owned by the
	 * caller.
	 */
	public Cursor getCrosshairsData() {
		synchronized (this) {
			try {
				String sql = "SELECT * FROM " + CROSSHAIR + ";";
				Cursor mCur = mDb.rawQuery(sql, null);
				if (mCur != null) {
					mCur.moveToNext();
				}
				return mCur;
			} catch (SQLException mSQLException) {
				Log.e(TAG, "getCrosshairsData error:" + mSQLException.toString());
				throw mSQLException;
			}
		}
	}
	
	/**
	 * Same contract as getAmmoData, except errors are printed rather than logged before being
	 * rethrown.
	 */
	public Cursor getReticlePackData() {
		synchronized (this) {
			try {
				String sql = "SELECT * FROM " + RETICLE_PACKS + ";";
				Cursor c = mDb.rawQuery(sql, null);
				if (c != null) {
					c.moveToNext();
				}
				return c;
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	/**
	 * Returns the type from the first row whose filename matches, or the REGULAR bumper type as
	 * text when none matches. Uses the cached handle, so open() must have run.
	 */
	public String getFileType(String pFileName) {
		Cursor cursor = mDb.query(FILES, new String[] { FileInfoPackColumns.FILETYPE },
				FileInfoPackColumns.FILENAME + " = ?", new String[] { pFileName }, null, null, null);
		String result = BumperType.REGULAR.toString();
		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndex(FileInfoPackColumns.FILETYPE));
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Inserts rather than updates, and getFileType reads only the first matching row. SQLite
	 * errors are printed and swallowed.
	 */
	public void putFileType(String pFileName, String pFileType) {
		SQLiteDatabase db;
		try {
			db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
		    values.put(FileInfoPackColumns.FILENAME, pFileName);
		    values.put(FileInfoPackColumns.FILETYPE, pFileType);
		    db.insert(FILES, null, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			closeHelperUnlessOpen();
		}
	}
	
	/**
	 * Returns rows whose iapPack column equals reticlePack, positioned on the first row like
	 * getAmmoData. SQL errors propagate without being logged.
	 */
	public Cursor getCrosshairs(String reticlePack) {
		synchronized (this) {
			String sql = "SELECT * FROM " + CROSSHAIR + " WHERE " + CrosshairColumns.PACKNAME + "=?;";
			Cursor c = mDb.rawQuery(sql, new String[] { String.valueOf(reticlePack) });
			if (c != null) {
				c.moveToNext();
			}
			return c;
		}
	}
	
	/**
	 * A null or blank id is ignored. Otherwise only the xOffset column of the row with that _id
	 * changes, and an id with no row changes nothing. SQLite errors are printed and swallowed.
	 */
	public void updateAmmoXOffset(String pId, float xOffset) {
		synchronized (this) {
			if(pId == null || pId.trim().length() == 0){
				return;
			}
			SQLiteDatabase db = null;
			Cursor c = null;
			boolean closeCursor = false;
			try {
				db = mDbHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(AmmoCols.XOFFSET, xOffset);
				String whereClause = AmmoCols.ID + "=?";
				db.update(AMMO, cv, whereClause, new String[] { pId });
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				closeHelperUnlessOpen();
				if (closeCursor) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Same as updateAmmoXOffset, but for the yOffset column.
	 */
	public void updateAmmoYOffset(String pId, float yOffset) {
		synchronized (this) {
			if(pId == null || pId.trim().length() == 0){
				return;
			}
			SQLiteDatabase db = null;
			Cursor c = null;
			boolean closeCursor = false;
			try {
				db = mDbHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(AmmoCols.YOFFSET, yOffset);
				String whereClause = AmmoCols.ID + "=?";
				db.update(AMMO, cv, whereClause, new String[] { pId });
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				closeHelperUnlessOpen();
				if (closeCursor) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Writes every stored ammo field, including the thermal offsets; a null ammo is ignored.
	 */
	public void updateAddAmmo(Ammo pAmmo) {
		synchronized (this) {
			if (pAmmo != null) {
				SQLiteDatabase db = null;
				Cursor c = null;
				boolean closeCursor = false;
				try {
					db = mDbHelper.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put(AmmoCols.SUPPRESSBALLISTICS, pAmmo.getSuppressBallistics());
					cv.put(AmmoCols.GUNNAME, pAmmo.getGunName());
					cv.put(AmmoCols.AMMONAME, pAmmo.getAmmoName());
					cv.put(AmmoCols.BALLISTICCOEFFICIENT, pAmmo.getBallisticCoefficient());
					cv.put(AmmoCols.INITIALVELOCITY, pAmmo.getInitialVelocity());
					cv.put(AmmoCols.ZERORANGE, pAmmo.getZeroRange());

					cv.put(AmmoCols.GFACTOR, pAmmo.getgFactor());
					cv.put(AmmoCols.XOFFSET, pAmmo.getXOffset());
					cv.put(AmmoCols.YOFFSET, pAmmo.getYOffset());

					cv.put(AmmoCols.XOFFSET_THERM, pAmmo.getxOffsetTherm());
					cv.put(AmmoCols.YOFFSET_THERM, pAmmo.getYOffsetTherm());
					
					// A dbId of 0 marks an ammo not yet stored, so it is inserted. Any other id
					// updates the row with that _id, and an id with no row changes nothing.
					if (pAmmo.getDbId() == 0) {
						db.insert(AMMO, null, cv);
					} else {
						cv.put(AmmoCols.ID, pAmmo.getDbId());
						String whereClause = AmmoCols.ID + "='" + pAmmo.getDbId() + "'";
						db.update(AMMO, cv, whereClause, null);
					}

				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					closeHelperUnlessOpen();
					if (closeCursor) {
						c.close();
					}
				}
			}
		}
	}

	/**
	 * Returns null for id 0, for an id with no row, and on a SQLite error; otherwise builds the
	 * ammo from the first matching row. The cursor is closed in every case, and the helper too
	 * unless the adapter is open.
	 */
	public Ammo getCurrentAmmo(int pCurrentAmmoId) {
		synchronized (this) {
			Ammo ammo = null;
			if (pCurrentAmmoId != 0) {
				SQLiteDatabase db = null;
				Cursor c = null;
				try {
					db = mDbHelper.getReadableDatabase();
					c = db.query(AMMO, null, AmmoCols.ID + "=?", new String[] { String.valueOf(pCurrentAmmoId) }, null,
							null, null, null);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						ammo = Ammo.fromCursor(c);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					closeHelperUnlessOpen();
					if (c != null) {
						c.close();
					}
				}
			}
			return ammo;
		}
	}
	
	/**
	 * Same lookup as getCurrentAmmo, run on the crosshairs table and keyed by _id.
	 */
	public Crosshair getCrosshair(int pCurrentCrosshairId) {
		synchronized (this) {
			Crosshair crosshair = null;
			if (pCurrentCrosshairId != 0) {
				SQLiteDatabase db = null;
				Cursor c = null;
				try {
					db = mDbHelper.getReadableDatabase();
					c = db.query(CROSSHAIR, null, CrosshairColumns.ID + "=?", new String[] { String.valueOf(pCurrentCrosshairId) }, null,
							null, null, null);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						crosshair = Crosshair.fromCursor(c);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					closeHelperUnlessOpen();
					if (c != null) {
						c.close();
					}
				}
			}
			return crosshair;
		}
	}
	

	/**
	 * Same lookup as getCurrentAmmo, run on the reticle pack table and keyed by packId rather than
	 * _id.
	 */
	public ReticlePack getReticlePack(int pCurrentReticlePackId) {
		synchronized (this) {
			ReticlePack reticlePack = null;
			if (pCurrentReticlePackId != 0) {
				SQLiteDatabase db = null;
				Cursor c = null;
				try {
					db = mDbHelper.getReadableDatabase();
					c = db.query(RETICLE_PACKS, null, ReticlePackColumns.ID + "=?", new String[] { String.valueOf(pCurrentReticlePackId) }, null,
							null, null, null);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						reticlePack = ReticlePack.fromCursor(c);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					closeHelperUnlessOpen();
					if (c != null) {
						c.close();
					}
				}
			}
			return reticlePack;
		}
	}
	
	/**
	 * Column names of the ammo table, used both as write keys here and by the row mappers.
	 */
	public static class AmmoCols {

		public static final String GUNNAME = "gunName";

		public static final String AMMONAME = "ammoName";

		public static final String INITIALVELOCITY = "initialVelocity";

		public static final String BALLISTICCOEFFICIENT = "ballisticCoefficient";

		public static final String SUPPRESSBALLISTICS = "suppressBallistics";

		public static final String ID = "_id";

		public static final String ZERORANGE = "zeroRange";

		public static final String GFACTOR = "gFactor";

		public static final String XOFFSET = "xOffset";

		public static final String YOFFSET = "yOffset";
		
		public static final String XOFFSET_THERM = "xOffsetTherm";

		public static final String YOFFSET_THERM = "yOffsetTherm";

	}

	public static class CrosshairColumns {

		public static final String ID = "_id";

		public static final String NAME = "name";

		public static final String ZOOM = "zoom";

		public static final String ISFREE = "isFree";

		public static final String IMAGENAME = "imageName";

		public static final String PACKNAME = "iapPack";

	}
	
	/**
	 * The id column here is packId, unlike the _id of the ammo and crosshair tables and the id of
	 * the files table.
	 */
	public static class ReticlePackColumns {

		public static final String ID = "packId";

		public static final String PACK_DETAIL = "packDetail";

		public static final String PACK_NAME = "packName";

		public static final String RETICLE_PACK = "reticlePack";
		
		public static final String PACK_COST = "packCost";

	}
	
	
	/**
	 * Columns of the files table, written by putFileType and read by getFileType.
	 */
	public static class FileInfoPackColumns {

		public static final String ID = "id";

		public static final String FILENAME = "filename";

		public static final String FILETYPE = "filetype";
		
	}

	
}
