package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.Utility;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the Facebook login activity is asked for, and what it answers: a request of read
 * permissions and the result that carries the new token or an error. Both are parcelled as the
 * SDK's own LoginClient.Request and LoginClient.Result, which its login screen reads and writes.
 */
public final class PermissionContract {

    public static int getLoginRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    }

    public static final class PermissionRequest implements Parcelable {
        public final LoginBehavior loginBehavior;
        public final Set<String> permissions;
        public final DefaultAudience defaultAudience;
        public final String applicationId;
        public final String authId;
        public boolean isRerequest;

        public PermissionRequest(LoginBehavior loginBehavior, Set<String> permissions,
                                 DefaultAudience defaultAudience, String applicationId, String authId) {
            this.loginBehavior = loginBehavior;
            this.permissions = permissions;
            this.defaultAudience = defaultAudience;
            this.applicationId = applicationId;
            this.authId = authId;
        }

        PermissionRequest(Parcel in) {
            this(LoginBehavior.valueOf(in.readString()), new HashSet<>(in.createStringArrayList()),
                    DefaultAudience.valueOf(in.readString()), in.readString(), in.readString());
            isRerequest = in.readByte() != 0;
        }

        /** This request as the SDK's LoginClient.Request (a class of its package), which its login screen takes. */
        public Parcelable asLoginRequest() {
            try {
                return convert(this, (Creator<Parcelable>) Class.forName("com.facebook.login.LoginClient$Request").getField("CREATOR").get(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(loginBehavior.name());
            dest.writeStringList(new ArrayList<>(permissions));
            dest.writeString(defaultAudience.name());
            dest.writeString(applicationId);
            dest.writeString(authId);
            dest.writeByte((byte) (isRerequest ? 1 : 0));
            dest.writeString(null); // the device login's redirect URI
            dest.writeString("rerequest"); // the auth type that LoginManager asks for
        }

        public static final Creator<PermissionRequest> CREATOR = new Creator<PermissionRequest>() {
            @Override
            public PermissionRequest createFromParcel(Parcel in) {
                return new PermissionRequest(in);
            }

            @Override
            public PermissionRequest[] newArray(int size) {
                return new PermissionRequest[size];
            }
        };
    }

    public static final class Result {
        public enum Code { SUCCESS, CANCEL, ERROR }

        public final PermissionRequest request;
        public final Code code;
        public final AccessToken accessToken;
        public final String errorMessage;
        public Map<String, String> errorMap;

        /** Read as the SDK's LoginClient.Result writes itself. */
        Result(Parcel in) {
            code = Code.valueOf(in.readString());
            accessToken = in.readParcelable(AccessToken.class.getClassLoader());
            errorMessage = in.readString();
            in.readString(); // the error code
            Parcelable sdkRequest = in.readParcelable(PermissionContract.class.getClassLoader());
            request = sdkRequest == null ? null : convert(sdkRequest, PermissionRequest.CREATOR);
            errorMap = Utility.readStringMapFromParcel(in);
        }

        /** The result that the SDK's login screen hands back (a LoginClient.Result), or null. */
        public static Result of(Parcelable sdkResult) {
            return sdkResult == null ? null : convert(sdkResult, new Parcelable.Creator<Result>() {
                @Override
                public Result createFromParcel(Parcel in) {
                    return new Result(in);
                }

                @Override
                public Result[] newArray(int size) {
                    return new Result[size];
                }
            });
        }
    }

    /** Writes one parcelable and reads the parcel back as another type of the same layout. */
    static <T> T convert(Parcelable from, Parcelable.Creator<T> to) {
        Parcel parcel = Parcel.obtain();
        try {
            from.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return to.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
