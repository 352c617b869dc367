/*
 * Rebuilds one of three sign-in types from a Parcel, chosen by the constructor's kind: 0 gives
 * GoogleSignInAccount, 1 gives GoogleSignInOptions, and any other value gives SignInAccount. Each
 * branch reads an object header through DecodeUtils to get an end position. It then loops over int
 * field headers, sends each known field id to a typed DecodeUtils reader and skips the rest.
 * Finally it hands the end position to checkConsumed and passes the collected values to the type's
 * constructor. newArray uses the same kind mapping, so arrays match the objects created.
 */
package auth.signin;

import android.accounts.Account;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.asset.decode.DecodeUtils;
import app.signin.SignInResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class SignInCreator implements Parcelable.Creator {
    /**
     * This is fixed at construction, and createFromParcel and newArray both switch on it, so one
     * instance always yields one type.
     */
    public final int kind;

    public SignInCreator(int i) {
        this.kind = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                // The returned value bounds the field loop below, which runs while dataPosition is
                // before it.
                int accountEnd = DecodeUtils.readObjectHeader(parcel);
                // Each field starts at null or 0, so a field absent from the parcel reaches the
                // constructor with that default.
                String accountString2 = null;
                String accountString3 = null;
                String accountString4 = null;
                String accountString5 = null;
                Uri uri = null;
                String accountString7 = null;
                String accountString11 = null;
                ArrayList accountScopes = null;
                String accountString9 = null;
                String accountString12 = null;
                long accountLong8 = 0;
                int accountInt1 = 0;
                while (parcel.dataPosition() < accountEnd) {
                    int accountHeader = parcel.readInt();
                    // Casting to char keeps only the low 16 bits of the header as the field id, so
                    // header 0x00080006 selects id 6, the Uri. The full header is still passed to
                    // the reader.
                    switch ((char) accountHeader) {
                        case 1:
                            accountInt1 = DecodeUtils.readIntField(parcel, accountHeader);
                            break;
                        case 2:
                            accountString2 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        case 3:
                            accountString3 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        case 4:
                            accountString4 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        case 5:
                            accountString5 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        case 6:
                            uri = (Uri) DecodeUtils.readParcelableField(parcel, accountHeader, Uri.CREATOR);
                            break;
                        case 7:
                            accountString7 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        // The char literals '\b', '\t', '\n' and '\f' are ids 8, 9, 10 and 12;
                        // they are written as chars because the switch is on a char.
                        case '\b':
                            accountLong8 = DecodeUtils.readLongField(parcel, accountHeader);
                            break;
                        case '\t':
                            accountString9 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        case '\n':
                            accountScopes = DecodeUtils.readTypedListField(parcel, accountHeader, Scope.CREATOR);
                            break;
                        case 11:
                            accountString11 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        case '\f':
                            accountString12 = DecodeUtils.readStringField(parcel, accountHeader);
                            break;
                        default:
                            // An id with no case is passed to skipField instead of ending the
                            // decode.
                            DecodeUtils.skipField(parcel, accountHeader);
                            break;
                    }
                }
                // This runs once the loop stops, with the end position read from the header.
                DecodeUtils.checkConsumed(parcel, accountEnd);
                // The arguments follow field id order, from 1 through 12.
                return new GoogleSignInAccount(accountInt1, accountString2, accountString3, accountString4, accountString5, uri, accountString7, accountLong8, accountString9, accountScopes, accountString11, accountString12);
            case 1:
                int optionsEnd = DecodeUtils.readObjectHeader(parcel);
                int optionsInt1 = 0;
                ArrayList optionsScopes = null;
                Account account = null;
                String optionsString7 = null;
                String optionsString8 = null;
                String optionsString10 = null;
                // The three boolean fields default to false when absent.
                boolean optionsFlag4 = false;
                boolean optionsFlag5 = false;
                boolean optionsFlag6 = false;
                ArrayList signInResults = null;
                while (parcel.dataPosition() < optionsEnd) {
                    int optionsHeader = parcel.readInt();
                    switch ((char) optionsHeader) {
                        case 1:
                            optionsInt1 = DecodeUtils.readIntField(parcel, optionsHeader);
                            break;
                        case 2:
                            optionsScopes = DecodeUtils.readTypedListField(parcel, optionsHeader, Scope.CREATOR);
                            break;
                        case 3:
                            account = (Account) DecodeUtils.readParcelableField(parcel, optionsHeader, Account.CREATOR);
                            break;
                        case 4:
                            optionsFlag4 = DecodeUtils.readBooleanField(parcel, optionsHeader);
                            break;
                        case 5:
                            optionsFlag5 = DecodeUtils.readBooleanField(parcel, optionsHeader);
                            break;
                        case 6:
                            optionsFlag6 = DecodeUtils.readBooleanField(parcel, optionsHeader);
                            break;
                        case 7:
                            optionsString7 = DecodeUtils.readStringField(parcel, optionsHeader);
                            break;
                        case '\b':
                            optionsString8 = DecodeUtils.readStringField(parcel, optionsHeader);
                            break;
                        case '\t':
                            // Field 9 is a typed list read with SignInResult.CREATOR, unlike the
                            // Scope lists in fields 2 and 10 of the account branch.
                            signInResults = DecodeUtils.readTypedListField(parcel, optionsHeader, SignInResult.CREATOR);
                            break;
                        case '\n':
                            optionsString10 = DecodeUtils.readStringField(parcel, optionsHeader);
                            break;
                        default:
                            DecodeUtils.skipField(parcel, optionsHeader);
                            break;
                    }
                }
                DecodeUtils.checkConsumed(parcel, optionsEnd);
                // The arguments follow id order, except that the field 9 list passes through
                // GoogleSignInOptions.c first and field 10 comes last.
                return new GoogleSignInOptions(optionsInt1, optionsScopes, account, optionsFlag4, optionsFlag5, optionsFlag6, optionsString7, optionsString8, GoogleSignInOptions.c(signInResults), optionsString10);
            default:
                int signInEnd = DecodeUtils.readObjectHeader(parcel);
                // Unlike the other branches, the two strings start as empty strings rather than
                // null, so absent fields 4 and 8 reach the constructor as empty.
                String signInString4 = "";
                GoogleSignInAccount googleSignInAccount = null;
                String signInString8 = "";
                // Only ids 4, 7 and 8 are read here; every other id goes to skipField.
                while (parcel.dataPosition() < signInEnd) {
                    int signInHeader = parcel.readInt();
                    switch ((char) signInHeader) {
                        case 4:
                            signInString4 = DecodeUtils.readStringField(parcel, signInHeader);
                            break;
                        case 7:
                            googleSignInAccount = (GoogleSignInAccount) DecodeUtils.readParcelableField(parcel, signInHeader, GoogleSignInAccount.CREATOR);
                            break;
                        case '\b':
                            signInString8 = DecodeUtils.readStringField(parcel, signInHeader);
                            break;
                        default:
                            DecodeUtils.skipField(parcel, signInHeader);
                            break;
                    }
                }
                DecodeUtils.checkConsumed(parcel, signInEnd);
                return new SignInAccount(signInString4, googleSignInAccount, signInString8);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new GoogleSignInAccount[i];
            case 1:
                return new GoogleSignInOptions[i];
            default:
                return new SignInAccount[i];
        }
    }
}
