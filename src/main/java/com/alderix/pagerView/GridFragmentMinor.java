/*
 * Shows one page of a paged grid of checkable items and reports each click to a parent fragment.
 * The constructor stores the page number, the page's items, the parent fragment and a type tag.
 * onCreateView finds the grid and takes the parent as the ItemListener. onActivityCreated then
 * uses the tag twice: once to pick the adapter, and once inside a click handler that routes each
 * click to the matching method. Every one of those methods toggles the cell's checkbox and reports
 * the item's index across all pages, which counts 12 items per page.
 */
package com.alderix.pagerView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.alderix.group.ItemListener;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

/**
 * Silences the lint check on fragments that have a non-default constructor; the four-argument
 * constructor below keeps its arguments only in fields.
 */
@SuppressLint("ValidFragment")
public class GridFragmentMinor extends android.support.v4.app.Fragment {
    private final static String TAG = "GridFragmentMinor";

    /**
     * Treated as 1-based: page 1 gives an index offset of 0 and page 2 an offset of 12.
     */
    private int mpage;
    /**
     * Items for this page only; the chosen adapter receives this list.
     */
    ArrayList<ITypeArrayList> mList;
    private GridView mGridView;

    /**
     * Parent fragment. It supplies the activity for the adapters and must implement ItemListener,
     * because onCreateView casts it.
     */
    private Fragment mfragment;
    /**
     * Selects both the adapter and the click method; a value outside the six handled constants
     * leaves the grid without an adapter.
     */
    private int mTypeTAG;
    /**
     * Adapter for the light remove, group remove, group edit and light associated tags; only one
     * of the three adapter fields is set per instance.
     */
    private GridAdapterLightEdit mLGEGridAdapter;
    private GridAdapterSceneRemove mSRGridAdapter;
    private GridAdapterSceneEdit mSEGridAdapter;
    /**
     * Assigned in onCreateView; every click method reports through it.
     */
    private ItemListener listener = null;

    /**
     * Used by the FragmentManager when it re-creates the fragment; such an instance has a null
     * mfragment, so onActivityCreated sets no adapter and the parent's pager builds new pages.
     */
    public GridFragmentMinor() {
    }

    /**
     * Values set here are held only in fields, so they exist only on instances built through this
     * constructor.
     */
    public GridFragmentMinor(int page, ArrayList<ITypeArrayList> list, Fragment fragment, int typeTag) {
        mpage = page;
        mList = list;
        mfragment = fragment;
        mTypeTAG = typeTag;
    }

    /**
     * Inflates the grid layout and takes the parent fragment as the item listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.viewpager_gridview, container, false);

        mGridView = (GridView) view.findViewById(R.id.gridView);
        // Throws ClassCastException if the parent does not implement ItemListener. When mfragment
        // is null the cast yields null.
        listener = (ItemListener) mfragment;

        return view;
    }

    /**
     * calls when the activity is created. And set the each clicked listener of gridview items.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a parent there is no activity for the adapters, so no adapter or click handler
        // is installed.
        if (mfragment != null) {
            // Four tags share GridAdapterLightEdit; scene remove and scene edit each get their own
            // adapter.
            switch (mTypeTAG) {
                case TYPEConstant.TYPE_KEY_LIGHTREMOVE:
                    mLGEGridAdapter = new GridAdapterLightEdit(mfragment.getActivity(), mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mLGEGridAdapter);
                    }
                    break;
                case TYPEConstant.TYPE_KEY_GROUPREMOVE:
                    mLGEGridAdapter = new GridAdapterLightEdit(mfragment.getActivity(), mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mLGEGridAdapter);
                    }
                    break;
                case TYPEConstant.TYPE_KEY_GROUPEDIT:
                    mLGEGridAdapter = new GridAdapterLightEdit(mfragment.getActivity(), mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mLGEGridAdapter);
                    }
                    break;
                case TYPEConstant.TYPE_KEY_SCENEREMOVE:
                    mSRGridAdapter = new GridAdapterSceneRemove(mfragment.getActivity(),
                            mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mSRGridAdapter);
                    }
                    break;
                case TYPEConstant.TYPE_KEY_SCENEEDIT:
                    mSEGridAdapter = new GridAdapterSceneEdit(mfragment.getActivity(), mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mSEGridAdapter);
                    }
                    break;
                case TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED:
                    mLGEGridAdapter = new GridAdapterLightEdit(mfragment.getActivity(), mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mLGEGridAdapter);
                    }
                    break;
                default:
                    break;
            }

            // The handler reads mTypeTAG when a click happens, so it dispatches on the same tag
            // that chose the adapter above.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Tags that matched no adapter above also match no method here, so their
                    // clicks do nothing.
                    switch (mTypeTAG) {
                        case TYPEConstant.TYPE_KEY_LIGHTREMOVE:
                            onLRGridItemClick((GridView) parent, view, position, id);
                            break;
                        case TYPEConstant.TYPE_KEY_GROUPREMOVE:
                            onGRGridItemClick((GridView) parent, view, position, id);
                            break;
                        case TYPEConstant.TYPE_KEY_GROUPEDIT:
                            onGEGridItemClick((GridView) parent, view, position, id);
                            break;
                        case TYPEConstant.TYPE_KEY_SCENEREMOVE:
                            onSRGridItemClick((GridView) parent, view, position, id);
                            break;
                        case TYPEConstant.TYPE_KEY_SCENEEDIT:
                            onSEGridItemClick((GridView) parent, view, position, id);
                            break;
                        case TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED:
                            onLAGridItemClick((GridView) parent, view, position, id);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * calls when the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles light-remove clicks. It flips the checkbox in the clicked cell and reports the new
     * state. The cell layout must contain grid_item_checkbox, or the checkbox lookup returns null
     * and the call fails.
     */
    public void onLRGridItemClick(GridView parent, View v, int position, long id) {
        CheckBox checkItem = (CheckBox) v.findViewById(R.id.grid_item_checkbox);

        if (checkItem.isChecked()) {
            checkItem.setChecked(false);
            // Index across pages: on page 2, position 3 gives (2 - 1) * 12 + 3 = 15.
            listener.onItemSelected((mpage - 1) * 12 + position, false);
        } else {
            checkItem.setChecked(true);
            listener.onItemSelected((mpage - 1) * 12 + position, true);
        }
    }

    /**
     * Same toggle-and-report steps for the light associated tag.
     */
    public void onLAGridItemClick(GridView parent, View v, int position, long id) {
        CheckBox checkItem = (CheckBox) v.findViewById(R.id.grid_item_checkbox);

        if (checkItem.isChecked()) {
            checkItem.setChecked(false);
            listener.onItemSelected((mpage - 1) * 12 + position, false);
        } else {
            checkItem.setChecked(true);
            listener.onItemSelected((mpage - 1) * 12 + position, true);
        }
    }

    /**
     * Same toggle-and-report steps for the group remove tag.
     */
    public void onGRGridItemClick(GridView parent, View v, int position, long id) {
        CheckBox checkItem = (CheckBox) v.findViewById(R.id.grid_item_checkbox);

        if (checkItem.isChecked()) {
            checkItem.setChecked(false);
            listener.onItemSelected((mpage - 1) * 12 + position, false);
        } else {
            checkItem.setChecked(true);
            listener.onItemSelected((mpage - 1) * 12 + position, true);
        }
    }

    /**
     * Same toggle-and-report steps for the group edit tag.
     */
    public void onGEGridItemClick(GridView parent, View v, int position, long id) {
        CheckBox checkItem = (CheckBox) v.findViewById(R.id.grid_item_checkbox);

        if (checkItem.isChecked()) {
            checkItem.setChecked(false);
            listener.onItemSelected((mpage - 1) * 12 + position, false);
        } else {
            checkItem.setChecked(true);
            listener.onItemSelected((mpage - 1) * 12 + position, true);
        }
    }

    /**
     * Same toggle-and-report steps for the scene remove tag.
     */
    public void onSRGridItemClick(GridView parent, View v, int position, long id) {
        CheckBox checkItem = (CheckBox) v.findViewById(R.id.grid_item_checkbox);

        if (checkItem.isChecked()) {
            checkItem.setChecked(false);
            listener.onItemSelected((mpage - 1) * 12 + position, false);
        } else {
            checkItem.setChecked(true);
            listener.onItemSelected((mpage - 1) * 12 + position, true);
        }
    }

    /**
     * Same toggle-and-report steps for the scene edit tag.
     */
    public void onSEGridItemClick(GridView parent, View v, int position, long id) {
        CheckBox checkItem = (CheckBox) v.findViewById(R.id.grid_item_checkbox);

        if (checkItem.isChecked()) {
            checkItem.setChecked(false);
            // Reports false after unchecking, matching the checkbox state it just set.
            listener.onItemSelected((mpage - 1) * 12 + position, false);
        } else {
            checkItem.setChecked(true);
            listener.onItemSelected((mpage - 1) * 12 + position, true);
        }
    }
}
