package com.dradenia.syndeca.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the scanner recognised: a catalog page (type Integer.MIN_VALUE, with catalog id and page
 * number) or a code (its type, a numeric bar code, or a url for a QR code).
 */
public class ScannerResult implements Parcelable {

	public int mType;
	public long mBarCode;
	public long mCatalogId;
	public int mPageNumber;
	public String mUrl;

	public ScannerResult(int type, long barCode, long catalogId, int pageNumber, String url) {
		mType = type;
		mBarCode = barCode;
		mCatalogId = catalogId;
		mPageNumber = pageNumber;
		mUrl = url;
	}

	protected ScannerResult(Parcel in) {
		this(in.readInt(), in.readLong(), in.readLong(), in.readInt(), in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeLong(mBarCode);
		dest.writeLong(mCatalogId);
		dest.writeInt(mPageNumber);
		dest.writeString(mUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ScannerResult> CREATOR = new Creator<ScannerResult>() {
		@Override
		public ScannerResult createFromParcel(Parcel in) {
			return new ScannerResult(in);
		}

		@Override
		public ScannerResult[] newArray(int size) {
			return new ScannerResult[size];
		}
	};
}
