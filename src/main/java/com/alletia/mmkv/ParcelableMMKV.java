/*
 * Carries an ashmem-backed MMKV instance across processes in a Parcel. The public constructor
 * captures the instance's id, data and metadata file descriptors and crypt key, writeToParcel
 * writes them in a fixed order, and CREATOR reads them back in that same order. The receiving side
 * calls openMMKV to rebuild an MMKV over the shared descriptors.
 */
package com.alletia.mmkv;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.IOException;

public final class ParcelableMMKV implements Parcelable {
    public static final Parcelable.Creator<ParcelableMMKV> CREATOR = new Parcelable.Creator<ParcelableMMKV>() {
        @Override
        public ParcelableMMKV createFromParcel(Parcel parcel) {
            // The read order must match writeToParcel exactly: id, data descriptor, metadata
            // descriptor, key.
            String id = parcel.readString();
            ParcelFileDescriptor ashmemFd = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
            ParcelFileDescriptor ashmemMetaFd = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
            String cryptKey = parcel.readString();
            if (ashmemFd == null || ashmemMetaFd == null) {
                return null;
            }
            // detachFd takes the raw descriptor out of its wrapper, so closing or collecting the
            // wrapper cannot close it.
            return new ParcelableMMKV(id, ashmemFd.detachFd(), ashmemMetaFd.detachFd(), cryptKey);
        }

        @Override
        public ParcelableMMKV[] newArray(int size) {
            return new ParcelableMMKV[size];
        }
    };

    /**
     * A value of -1 means no descriptor, and openMMKV then returns null.
     */
    private int ashmemFd = -1;
    private int ashmemMetaFd = -1;
    private String cryptKey = null;
    private final String mmapId;

    @Override
    public int describeContents() {
        // Tells the framework that this parcel carries file descriptors.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    public MMKV openMMKV() {
        if (ashmemFd >= 0 && ashmemMetaFd >= 0) {
            return MMKV.mmkvWithAshmemFD(mmapId, ashmemFd, ashmemMetaFd, cryptKey);
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        try {
            parcel.writeString(mmapId);
            ParcelFileDescriptor ashmemFd = ParcelFileDescriptor.fromFd(this.ashmemFd);
            ParcelFileDescriptor ashmemMetaFd = ParcelFileDescriptor.fromFd(this.ashmemMetaFd);
            // This flag makes each wrapper close its duplicated descriptor after writing, so every
            // write leaves no extra descriptor open.
            int flag = flags | PARCELABLE_WRITE_RETURN_VALUE;
            ashmemFd.writeToParcel(parcel, flag);
            ashmemMetaFd.writeToParcel(parcel, flag);
            parcel.writeString(cryptKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ParcelableMMKV(MMKV mmkv) {
        mmapId = mmkv.mmapID();
        ashmemFd = mmkv.ashmemFD();
        ashmemMetaFd = mmkv.ashmemMetaFD();
        cryptKey = mmkv.cryptKey();
    }

    private ParcelableMMKV(String mmapId, int ashmemFd, int ashmemMetaFd, String cryptKey) {
        this.mmapId = mmapId;
        this.ashmemFd = ashmemFd;
        this.ashmemMetaFd = ashmemMetaFd;
        this.cryptKey = cryptKey;
    }
}
