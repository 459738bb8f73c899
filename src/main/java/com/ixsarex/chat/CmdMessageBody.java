/*
 * Holds a command message as an action string plus a string array of parameters, and makes it
 * Parcelable.
 */
package com.ixsarex.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class CmdMessageBody extends MessageBody implements Parcelable {
	public String action;
	public String[] params;
	
	public CmdMessageBody(String action, String[] params) {
		this.action = action;
		this.params = params;
	}

	@Override
	public String toString() {
		StringBuilder messageBuilder = new StringBuilder();
		// Shows only the quoted action and leaves params out, so action ping gives cmd:"ping".
		messageBuilder.append("cmd:\"").append(action).append('"');
		return messageBuilder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes action and then params; the private Parcel constructor reads them back in this
		// same order, so both must change together.
		dest.writeString(action);
		dest.writeStringArray(params);
	}

	private CmdMessageBody(Parcel in) {
		action = in.readString();
		params = in.createStringArray();
	}

	public static final Creator<CmdMessageBody> CREATOR = new Creator<CmdMessageBody>() {
        public CmdMessageBody createFromParcel(Parcel in) {
            return new CmdMessageBody(in);
        }

        public CmdMessageBody[] newArray(int size){
            return new CmdMessageBody[size];
        }
    };
}
