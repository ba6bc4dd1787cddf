package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the Facebook login activity is asked for, and what it answers: a request of read
 * permissions and the result that carries the new token or an error.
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

    public static final class Result implements Parcelable {
        public enum Code { SUCCESS, CANCEL, ERROR }

        public final PermissionRequest request;
        public final Code code;
        public final AccessToken accessToken;
        public final String errorMessage;
        public Map<String, String> errorMap;

        public Result(PermissionRequest request, Code code, AccessToken accessToken, String errorMessage) {
            this.request = request;
            this.code = code;
            this.accessToken = accessToken;
            this.errorMessage = errorMessage;
        }

        Result(Parcel in) {
            this(in.<PermissionRequest>readParcelable(PermissionRequest.class.getClassLoader()),
                    Code.valueOf(in.readString()),
                    in.<AccessToken>readParcelable(AccessToken.class.getClassLoader()),
                    in.readString());
            errorMap = new HashMap<>();
            in.readMap(errorMap, String.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(request, flags);
            dest.writeString(code.name());
            dest.writeParcelable(accessToken, flags);
            dest.writeString(errorMessage);
            dest.writeMap(errorMap);
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }
}
