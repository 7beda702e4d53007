package com.alderix.pagerView;

/**
 * ITypeArrayList defines the interface of all the arrayList data class.
 * For using an unique arrayList adapter, the data class are all the same.
 */
public interface ITypeArrayList {

}
