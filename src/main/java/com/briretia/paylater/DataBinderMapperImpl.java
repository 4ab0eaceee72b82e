/*
 * Data-binding mapper for this module that binds no layouts itself and points to the mappers of
 * its dependency modules through collectDependencies. Its two lookup tables are created empty, and
 * nothing in this class adds to them.
 */
package com.briretia.paylater;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray tagRequiredLayouts = new SparseIntArray(0);

  @Override
  public List collectDependencies() {
    // Seven mappers, matching the initial capacity. The data-binding runtime consults these for
    // layouts that this class does not bind.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(7);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.briretia.biometrics.DataBinderMapperImpl());
    result.add(new com.briretia.commonbiz.DataBinderMapperImpl());
    result.add(new com.briretia.core.DataBinderMapperImpl());
    result.add(new com.briretia.flowengine.DataBinderMapperImpl());
    result.add(new com.briretia.payment.DataBinderMapperImpl());
    result.add(new com.briretia.payment.v1.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, so only a layout mapped to a positive value
    // requires a tagged view. Every path that does not throw returns null.
    if (tagRequiredLayouts.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Null or empty arrays return null before views[0] is read, which avoids an index error.
    if (views == null || views.length == 0) {
      return null;
    }
    if (tagRequiredLayouts.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    Integer tmpVal;
    if (tag == null) {
      return 0;
    }
    // The raw map is keyed by tag string. A miss yields null, which is reported as 0, the same as
    // a null tag.
    tmpVal = (Integer) DataBinderMapperLookup.layoutIdToCode.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  private static abstract class DataBinderMapperLookup {
    final static HashMap layoutIdToCode = new HashMap<String, Integer>(0);
  }
}
