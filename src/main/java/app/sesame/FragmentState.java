/*
 * Saves what is needed to rebuild a support-library Fragment and carries it through a Parcel. The
 * Fragment constructor copies the class name and nine of the fragment's fields. writeToParcel
 * writes them in a fixed order that the Parcel constructor reads back, with the saved state bundle
 * appended last. instantiateFragment builds the fragment once from these values, through the given
 * factory or Fragment.instantiate, and caches it; on every call it also rebinds the last two
 * arguments.
 */
package app.sesame;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

final class FragmentState
  implements Parcelable
{
  /**
   * Parcelable needs this static CREATOR; it rebuilds entries through the Parcel constructor.
   */
  public static final Parcelable.Creator<FragmentState> CREATOR = new Parcelable.Creator()
    {
      public final Object createFromParcel(Parcel param1Parcel)
      {
        return new FragmentState(param1Parcel);
      }
      
      public final Object[] newArray(int param1Int)
      {
        return new FragmentState[param1Int];
      }
    };
  
  final Bundle arguments;
  
  final String className;
  
  final int containerId;
  
  final boolean detached;
  
  /**
   * Cache of the rebuilt fragment; once it is set, instantiateFragment skips creation and returns
   * it.
   */
  Fragment instance;
  
  final int viewId;
  
  final int index;
  
  final boolean fromLayout;
  
  final boolean hidden;
  
  /**
   * Only the Parcel constructor fills this; instantiateFragment passes it to the new fragment.
   */
  Bundle savedFragmentState;
  
  final String tag;
  
  final boolean retainInstance;
  
  FragmentState(Fragment paramFragment) {
    this.className = paramFragment.getClass().getName();
    this.index = paramFragment.ॱˊ;
    this.fromLayout = paramFragment.ʾ;
    this.viewId = paramFragment.ˋˋ;
    this.containerId = paramFragment.ˌ;
    this.tag = paramFragment.ˏˎ;
    this.retainInstance = paramFragment.ͺॱ;
    this.detached = paramFragment.ˑ;
    this.arguments = paramFragment.ॱˎ;
    this.hidden = paramFragment.ˏˏ;
  }
  
  /**
   * Reads fields in exactly the order writeToParcel writes them, with booleans as ints where
   * nonzero means true; a change to one side needs the same change to the other.
   */
  FragmentState(Parcel paramParcel) {
    this.className = paramParcel.readString();
    this.index = paramParcel.readInt();
    this.fromLayout = ( paramParcel.readInt() != 0 );
    this.viewId = paramParcel.readInt();
    this.containerId = paramParcel.readInt();
    this.tag = paramParcel.readString();
    this.retainInstance = ( paramParcel.readInt() != 0 );
    this.detached = ( paramParcel.readInt() != 0 );
    this.arguments = paramParcel.readBundle();
    this.hidden = ( paramParcel.readInt() != 0 );
    this.savedFragmentState = paramParcel.readBundle();
  }
  
  public final Fragment instantiateFragment(ResourceCallback paramResourceCallback, FragmentFactory paramFragmentFactory, Fragment paramFragment, FragmentTree paramFragmentTree, ServiceDelegate paramServiceDelegate) {
    if (this.instance == null) {
      Context context = paramResourceCallback.context;
      // Bundles read from a Parcel need the app's class loader before custom Parcelable values
      // inside them can be unpacked; the saved state below gets the same treatment.
      if (this.arguments != null)
         this.arguments.setClassLoader(context.getClassLoader()); 
      if (paramFragmentFactory != null) {
        this.instance = paramFragmentFactory.instantiateFragment(context, this.className, this.arguments);
      } else {
        this.instance = Fragment.instantiate(context, this.className, this.arguments);
      } 
      if (this.savedFragmentState != null) {
        this.savedFragmentState.setClassLoader(context.getClassLoader());
        this.instance.ˏॱ = this.savedFragmentState;
      } 
      this.instance.setIndex(this.index, paramFragment);
      this.instance.ʾ = this.fromLayout;
      this.instance.ˈ = true;
      this.instance.ˋˋ = this.viewId;
      this.instance.ˌ = this.containerId;
      this.instance.ˏˎ = this.tag;
      this.instance.ͺॱ = this.retainInstance;
      this.instance.ˑ = this.detached;
      this.instance.ˏˏ = this.hidden;
      this.instance.ˊˊ = paramResourceCallback.host;
    } 
    // Set on every call, including when the cached instance is returned.
    this.instance.ˎˎ = paramFragmentTree;
    this.instance.ˍ = paramServiceDelegate;
    return this.instance;
  }
  
  public final int describeContents() {
    return 0;
  }
  
  /**
   * Booleans are written as 1 or 0, matching the reads in the Parcel constructor.
   */
  public final void writeToParcel(Parcel paramParcel, int paramInt) {
    paramParcel.writeString(this.className);
    paramParcel.writeInt(this.index);
    paramParcel.writeInt(this.fromLayout ? 1 : 0);
    paramParcel.writeInt(this.viewId);
    paramParcel.writeInt(this.containerId);
    paramParcel.writeString(this.tag);
    paramParcel.writeInt(this.retainInstance ? 1 : 0);
    paramParcel.writeInt(this.detached ? 1 : 0);
    paramParcel.writeBundle(this.arguments);
    paramParcel.writeInt(this.hidden ? 1 : 0);
    paramParcel.writeBundle(this.savedFragmentState);
  }
}
