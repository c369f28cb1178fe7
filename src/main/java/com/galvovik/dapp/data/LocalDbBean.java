/*
 * Holds the ten columns of one LocalDbBean row as public fields, which Room reads and writes
 * directly.
 */
package com.galvovik.dapp.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One installed app of one virtual user: a row of the LocalDbBean table.
 */
@Entity
public class LocalDbBean {
    /**
     * The constructor leaves this at 0, so Room's autoincrement assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "u_id")
    public int uId;
    @ColumnInfo(name = "a_name")
    public String aName;
    @ColumnInfo(name = "a_icon")
    public byte[] aIcon;
    @ColumnInfo(name = "p_name")
    public String pName;
    @ColumnInfo(name = "apk_path")
    public String apkPath;
    @ColumnInfo(name = "a_order")
    public int aOrder;
    @ColumnInfo(name = "install_type")
    public String installType;
    @ColumnInfo(name = "install_time")
    public long installTime;
    /**
     * The constructor does not set this, so a new row starts as not opened; it is stored as the
     * INTEGER 0 or 1.
     */
    @ColumnInfo(name = "is_opened")
    public boolean isOpened;

    public LocalDbBean(int uId, String aName, byte[] aIcon, String pName, String apkPath, int aOrder,
            String installType, long installTime) {
        this.uId = uId;
        this.aName = aName;
        this.aIcon = aIcon;
        this.pName = pName;
        this.apkPath = apkPath;
        this.aOrder = aOrder;
        this.installType = installType;
        this.installTime = installTime;
    }
}
