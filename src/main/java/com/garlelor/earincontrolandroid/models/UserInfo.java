/*
 * Snapshot of the connected pair's state: balance bounds, the current left and right balance, bass
 * boost, whether the peer bud is connected, which side this bud is and the peer's address. It
 * implements Parcelable so that it can travel as an Intent extra. writeToParcel and readFromParcel
 * move the fields in the same fixed order, and CREATOR rebuilds the object on the receiving side.
 * MainActivity also updates the balance values after sending a change, so a screen created later
 * shows the last value sent.
 */
package com.garlelor.earincontrolandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the connected buds report when the connection is set up; carried by the connected
 * broadcast of GarlelorCommunicationController.
 */
public class UserInfo implements Parcelable {

    /**
     * Lower and upper balance bounds reported by the pair; MainActivity copies them into
     * BudBalanceBoundData for clamping.
     */
    private int balanceBoundMin;
    private int balanceBoundMax;
    /**
     * Current balance step of each side; MainActivity rewrites these after each successful send.
     */
    private int balanceLeft;
    private int balanceRight;
    private boolean isBassBoost;
    /**
     * False means only one bud is connected; MainActivity then treats the layout as mono.
     */
    private boolean isPeerConnected;
    private boolean isLeft;
    private String peerAddress;

    public UserInfo() {}

    /**
     * Used by CREATOR; fills every field from the parcel in the write order.
     */
    public UserInfo(Parcel in) {
        readFromParcel(in);
    }

    public int getBalanceBoundMin() { return balanceBoundMin; }

    public void setBalanceBoundMin(int balanceBoundMin) { this.balanceBoundMin = balanceBoundMin; }

    public int getBalanceBoundMax() { return balanceBoundMax; }

    public void setBalanceBoundMax(int balanceBoundMax) { this.balanceBoundMax = balanceBoundMax; }

    public int getBalanceLeft() { return balanceLeft; }

    public void setBalanceLeft(int balanceLeft) { this.balanceLeft = balanceLeft; }

    public int getBalanceRight() { return balanceRight; }

    public void setBalanceRight(int balanceRight) { this.balanceRight = balanceRight; }

    public boolean getIsBassBoost() { return isBassBoost; }

    public void setIsBassBoost(boolean isBassBoost) { this.isBassBoost = isBassBoost; }

    public boolean getIsPeerConnected() { return isPeerConnected; }

    public void setIsPeerConnected(boolean isPeerConnected) { this.isPeerConnected = isPeerConnected; }

    public boolean getIsLeft() { return isLeft; }

    public void setIsLeft(boolean isLeft) { this.isLeft = isLeft; }

    public String getPeerAddress() { return peerAddress; }

    public void setPeerAddress(String peerAddress) { this.peerAddress = peerAddress; }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel field for field.
        dest.writeInt(this.balanceBoundMin);
        dest.writeInt(this.balanceBoundMax);
        dest.writeInt(this.balanceLeft);
        dest.writeInt(this.balanceRight);
        // Booleans go as 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(this.isBassBoost ? 1 : 0);
        dest.writeInt(this.isPeerConnected ? 1 : 0);
        dest.writeInt(this.isLeft ? 1 : 0);
        // writeString also carries a null address, which reads back as null.
        dest.writeString(this.peerAddress);
    }

    private void readFromParcel(Parcel in) {
        this.balanceBoundMin = in.readInt();
        this.balanceBoundMax = in.readInt();
        this.balanceLeft = in.readInt();
        this.balanceRight = in.readInt();
        this.isBassBoost = (in.readInt() == 1);
        this.isPeerConnected = (in.readInt() == 1);
        this.isLeft = (in.readInt() == 1);
        this.peerAddress = in.readString();
    }

    /**
     * Required by Parcelable; getParcelableExtra uses it to rebuild the UserInfo sent with the
     * connected broadcast.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
