/*
 * Rebuilds a SignInAccount from a Parcel. It reads a header that gives the end position, reads
 * tagged fields until that position, and then builds the account from whichever fields it found.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;

/**
 * Creates SignInAccount instances from a Parcel.
 */
public final class SignInAccountCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validateObjectHeader = ParcelReader.readHeader(parcel);
    String email = "";
    GoogleSignInAccount googleAccount = null;
    String idToken = "";
    while (parcel.dataPosition() < validateObjectHeader) {
      int header = parcel.readInt();
      // The lower 16 bits of each field header hold the field id: 4 fills email, 7 the
      // GoogleSignInAccount and 8 the id token. Fields absent from the parcel keep their defaults,
      // and unknown ids are skipped.
      switch (65535 & header) {
        case 4:
          email = ParcelReader.readString(parcel, header);
          break;
        case 7:
          googleAccount =
              ParcelReader.readParcelable(parcel, header, GoogleSignInAccount.CREATOR);
          break;
        case 8:
          idToken = ParcelReader.readString(parcel, header);
          break;
        default:
          ParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    ParcelReader.finishHeader(parcel, validateObjectHeader);
    SignInAccount signInAccount = new SignInAccount(email, googleAccount, idToken);
    return signInAccount;
  }

  @Override
  public final Object[] newArray(int size) {
    return (SignInAccount[]) new SignInAccount[size];
  }
}
