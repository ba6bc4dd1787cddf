package app.sesame;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders Scope objects by the string that getScopeUri() returns. Non-Scope arguments throw
 * ClassCastException.
 */
public final class ScopeComparator implements Comparator {
  @Override
  public final int compare(Object scope1, Object scope2) {
    return ((Scope) scope1).getScopeUri().compareTo(((Scope) scope2).getScopeUri());
  }
}
