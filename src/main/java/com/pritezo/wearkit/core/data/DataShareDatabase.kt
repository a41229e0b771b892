/*
 * Room database holding the five record tables at schema version 4. Its converters store composite
 * values as comma-separated text. buildDatabase opens the database on the application context with
 * the 2→3 and 3→4 migrations registered. For any upgrade path not covered by a registered
 * migration, it drops the tables and recreates them, losing stored data.
 */
package com.pritezo.wearkit.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pritezo.wearkit.core.data.converter.FloatMaxMinAvgConverter
import com.pritezo.wearkit.core.data.converter.HeartRateDurationConverter
import com.pritezo.wearkit.core.data.converter.IntMaxMinAvgConverter
import com.pritezo.wearkit.core.data.converter.SportItemJsonConverter
import com.pritezo.wearkit.core.data.entity.ActivityItemEntity
import com.pritezo.wearkit.core.data.entity.BasicIntEntity
import com.pritezo.wearkit.core.data.entity.HRVDailyEntity
import com.pritezo.wearkit.core.data.entity.SleepItemEntity
import com.pritezo.wearkit.core.data.entity.SportRecordEntity

@Database(
    entities = [ActivityItemEntity::class,
        SportRecordEntity::class,
        HRVDailyEntity::class,
        SleepItemEntity::class,
        BasicIntEntity::class],
    version = 4,
    exportSchema = false
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(value = [FloatMaxMinAvgConverter::class, HeartRateDurationConverter::class, IntMaxMinAvgConverter::class, SportItemJsonConverter::class])
internal abstract class DataShareDatabase : RoomDatabase() {

    abstract fun getDataShareDao(): DataShareDao

    companion object {
        private val migration2To3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The default lets existing rows meet the NOT NULL constraint. '0,0,0' has the
                // same three comma-separated value shape that the max/min/avg converters read.
                database.execSQL("ALTER TABLE `SportRecordEntity` ADD COLUMN `speed` TEXT NOT NULL DEFAULT '0,0,0'")
            }
        }

        private val migration3To4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // After a migration, Room checks the table against the HRVDailyEntity definition.
                // Column names, types, NOT NULL flags and the key must match it exactly, or
                // opening the database fails.
                database.execSQL("CREATE TABLE IF NOT EXISTS `HRVDailyEntity` (`dtype` INTEGER NOT NULL,`addr` TEXT NOT NULL,`token` TEXT NOT NULL,`rtype` INTEGER NOT NULL,`ts` INTEGER NOT NULL,`baselineMin` INTEGER NOT NULL,`baselineMax` INTEGER NOT NULL,`baselineCenter` INTEGER NOT NULL,`hrvAvg` INTEGER NOT NULL,PRIMARY KEY(`addr`, `ts`, `rtype`))")
            }
        }

        fun getMigration2To3(): Migration {
            return migration2To3
        }

        fun getMigration3To4(): Migration {
            return migration3To4
        }

        /**
         * Using the application context keeps the database from holding on to a shorter-lived
         * context. Each call builds a new database instance.
         */
        fun buildDatabase(context: Context): DataShareDatabase {
            val applicationContext = context.applicationContext
            val builder = Room.databaseBuilder(applicationContext, DataShareDatabase::class.java, "db_wk_data_share")
            builder.addMigrations(getMigration2To3())
            builder.addMigrations(getMigration3To4())
            builder.fallbackToDestructiveMigration()
            return builder.build()
        }
    }
}
