/*
 * Holds the database name and version, the three table names, the shared column names and the SQL
 * that drops and creates each table. All three tables share one schema: an auto-increment row key,
 * an object id and its JSON text.
 */
package de.norrebex.joinr.databases;

public interface OfflineCacheKeys
{
	String DATABASE_NAME = "joinr_cache.db";
	/**
	 * Changing this number makes the open helper drop and recreate every table on next open.
	 */
	int DATABASE_VERSION = 1;

	String TABLE_NAME_GROUPS = "table_groups";
	String TABLE_NAME_USERS = "table_users";
	String TABLE_NAME_CONTACTS = "table_contacts";

	String COLUMN_ID = "_id";
	String COLUMN_OBJECT_ID = "object_id";
	String COLUMN_OBJECT_JSON = "object_json";

	String SQL_DROP_TABLE_GROUPS = "DROP TABLE IF EXISTS " + TABLE_NAME_GROUPS;
	String SQL_DROP_TABLE_USERS = "DROP TABLE IF EXISTS " + TABLE_NAME_USERS;
	String SQL_DROP_TABLE_CONTACTS = "DROP TABLE IF EXISTS " + TABLE_NAME_CONTACTS;

	String SQL_CREATE_TABLE_GROUPS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_GROUPS + " ( "
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_OBJECT_ID + " TEXT, "
			+ COLUMN_OBJECT_JSON + " TEXT ) ";

	String SQL_CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_USERS + " ( "
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_OBJECT_ID + " TEXT, "
			+ COLUMN_OBJECT_JSON + " TEXT ) ";

	String SQL_CREATE_TABLE_CONTACTS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CONTACTS + " ( "
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_OBJECT_ID + " TEXT, "
			+ COLUMN_OBJECT_JSON + " TEXT ) ";
}
