/*
 * Shows a swipeable, image-only operation manual whose pages depend on a manual type and the
 * device language. onCreate reads the type from the launching intent's "ProviderBundle" extras and
 * then calls initView. initView fills imageList through loadOperation and one of the
 * load*Operation helpers, and hands that list to MyViewPagerAdapter. The adapter builds each page
 * on demand as a LinearLayout wrapping an ImageView, decoded from the resource by getLocalBitmap.
 * PagerIndicator is bound to the ViewPager only after the adapter is set.
 */
package com.alderix.ui.OperationManual;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alderix.jsonutils.FragmentConstant;
import com.alderix.pagerView.PagerIndicator;
import com.alderix.smartbulb.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OperationActivity extends FragmentActivity {

	private PagerIndicator mIndicator;
	private ViewPager viewPager;
	MyViewPagerAdapter myPagerAdapter;
	private int providerType = 0;
	private LinearLayout linearLayout = null;
	private List<Integer> imageList = null;
	private BitmapDrawable mbitImage = null;
	ImageView imageView = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		// The launching intent must carry a bundle under "ProviderBundle"; without it extras is
		// null and the next line cannot read it.
		Bundle extras = getIntent().getBundleExtra("ProviderBundle");
		// A bundle without the type key falls back to the light manual.
		providerType = extras.getInt(FragmentConstant.OPERATION_TYPE, FragmentConstant.OPERATION_MANUAL_LIGHT);
		Log.d("TAG", "Provider:" + providerType);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mbitImage != null && !mbitImage.getBitmap().isRecycled()) {
	    	// Clearing the callback detaches the drawable from its view before its pixels are
	    	// freed, so no view keeps drawing a recycled bitmap.
	    	mbitImage.setCallback(null);
	    	mbitImage.getBitmap().recycle();
	    }
	    // Requests a collection right away so the recycled bitmap memory can be reclaimed.
	    System.gc();
	}

	private void initView() {

		viewPager = (ViewPager) findViewById(R.id.manual_viewpager);
		mIndicator = (PagerIndicator) findViewById(R.id.manual_pagerIndicator);

		imageList = new ArrayList<Integer>();

		// Must run before the adapter is built, because the adapter keeps this same list and
		// getCount reads its size.
		loadOperation(providerType);

		myPagerAdapter = new MyViewPagerAdapter(imageList);

		viewPager.setAdapter(myPagerAdapter);
		// Binding the indicator after setAdapter lets it read the page count from the attached
		// adapter.
		mIndicator.setViewPager(viewPager);
	}

	
	  View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
					switch (v.getId()) {
							case android.R.id.home:
												
								Intent intent = new Intent();
								OperationActivity.this.setResult(RESULT_OK, intent);
								OperationActivity.this.finish();
								break;
						
							default:
								OperationActivity.this.finish();
							}
			}
		};
	
	/**
	 * Each case appends resource ids in page order. A type matching no case leaves imageList
	 * empty, so the pager shows zero pages.
	 */
	private void loadOperation(int OperationIndex) {
		switch (OperationIndex)
		{
		case FragmentConstant.OPERATION_MANUAL_LIGHT:
			loadLightOperation(Locale.getDefault().getLanguage());
			break;
		case FragmentConstant.OPERATION_MANUAL_SCENE:
			loadSceneOperation(Locale.getDefault().getLanguage());
			break;
		case FragmentConstant.OPERATION_MANUAL_SCHEDULE:
			loadScheduleOperation(Locale.getDefault().getLanguage());
			break;
		case FragmentConstant.OPERATION_MANUAL_SECURITY:
			loadSecurityOperation(Locale.getDefault().getLanguage());
			break;
		case FragmentConstant.OPERATION_MANUAL_SECURITY_WITH_LIGHT:
			// Appends one security page and then six light pages, for seven pages in all.
			loadSecurityOperation(Locale.getDefault().getLanguage());
			loadLightOperation(Locale.getDefault().getLanguage());
			break;
		case FragmentConstant.OPERATION_MANUAL_RESET:
			loadResetOperation(Locale.getDefault().getLanguage());
			break;
		default:
			break;
		}
	}

	private void loadSecurityOperation(String language) {
		
		// Only these exact strings pick the man_tw images; any other language code, such as "en"
		// or "fr", falls through to the English set.
		if(language.equals("zh")||(language.equals("zh_CN"))||(language.equals("zh_HK"))||(language.equals("zh_TW")))
		{
			imageList.add(R.drawable.man_tw_security);

		}
		else
		{
			imageList.add(R.drawable.man_en_security);
		}
		
	}
	
	private void loadLightOperation(String language) {
		
		if(language.equals("zh")||(language.equals("zh_CN"))||(language.equals("zh_HK"))||(language.equals("zh_TW")))
		{
			imageList.add(R.drawable.man_tw_light_association);
			imageList.add(R.drawable.man_tw_light_confirm);
			imageList.add(R.drawable.man_tw_light_select_item);
			imageList.add(R.drawable.man_tw_light_controller);
			imageList.add(R.drawable.man_tw_light_rename);
			imageList.add(R.drawable.man_tw_light_type);
		}
		else
		{

			imageList.add(R.drawable.man_en_light_association);
			imageList.add(R.drawable.man_en_light_confirm);
			imageList.add(R.drawable.man_en_light_select_item);
			imageList.add(R.drawable.man_en_light_controller);
			imageList.add(R.drawable.man_en_light_rename);
			imageList.add(R.drawable.man_en_light_type);
		}
		
	}
	
	private void loadSceneOperation(String language) {
		
		if(language.equals("zh")||(language.equals("zh_CN"))||(language.equals("zh_HK"))||(language.equals("zh_TW")))
		{
			imageList.add(R.drawable.man_tw_scene_controller);
			imageList.add(R.drawable.man_tw_scene_dynamic);
			imageList.add(R.drawable.man_tw_scene_dynamic_setting);
		}
		else
		{

			imageList.add(R.drawable.man_en_scene_controller);
			imageList.add(R.drawable.man_en_scene_dynamic);
			imageList.add(R.drawable.man_en_scene_dynamic_setting);

		}
		
	}
	
	private void loadScheduleOperation(String language) {
		
		if(language.equals("zh")||(language.equals("zh_CN"))||(language.equals("zh_HK"))||(language.equals("zh_TW")))
		{
			imageList.add(R.drawable.man_tw_schedule_add);
			imageList.add(R.drawable.man_tw_schedule_setting);

		}
		else
		{

			imageList.add(R.drawable.man_en_schedule_add);
			imageList.add(R.drawable.man_en_schedule_setting);

		}
		
	}
	
	private void loadResetOperation(String language) {
		
		if(language.equals("zh")||(language.equals("zh_CN"))||(language.equals("zh_HK"))||(language.equals("zh_TW")))
		{
			imageList.add(R.drawable.man_tw_reset_01);
			imageList.add(R.drawable.man_tw_reset_02);
			imageList.add(R.drawable.man_tw_reset_03);
			imageList.add(R.drawable.man_tw_reset_04);

		}
		else
		{

			imageList.add(R.drawable.man_en_reset_01);
			imageList.add(R.drawable.man_en_reset_02);
			imageList.add(R.drawable.man_en_reset_03);
			imageList.add(R.drawable.man_en_reset_04);

		}
		
	}


	/**
	 * Pages are ordered by index into mImageIds; page 3 shows the resource at mImageIds.get(3).
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		private List<Integer> mImageIds;

		public MyViewPagerAdapter(List<Integer> mImageIds) {
			this.mImageIds = mImageIds;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the LinearLayout that instantiateItem returned as the page key.
			container.removeView((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			linearLayout = new LinearLayout(OperationActivity.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			// The bitmap is decoded fresh each time a page is instantiated, so a page that scrolls
			// away and back is decoded again.
			mbitImage = new BitmapDrawable(getResources(),getLocalBitmap(mImageIds.get(position)));
			
			imageView = new ImageView(OperationActivity.this);
			imageView.setImageDrawable(mbitImage);

			ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(imageParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			linearLayout.addView(imageView);

			// The page wrapper itself is both the view added to the container and the key returned
			// below.
			container.addView(linearLayout, 0);

			return linearLayout;
		}

		@Override
		public int getCount() {
			return mImageIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the added view as its own
			// key.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and rebuild every page whenever the adapter
			// reports a data change.
			return POSITION_NONE;
		}

	}
	
	 public Bitmap getLocalBitmap(int resourceId) {
         
         // Reading the resource as a raw stream decodes the file's own pixel size, with no density
         // scaling.
         InputStream inputStream = getResources().openRawResource(resourceId);
        
         // A sample size of 1 decodes at full resolution; 2 would halve both width and height,
         // quartering the memory.
         Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, getBitmapOptions(1));
         try {
             inputStream.close();
         } catch (IOException e) { /* the bitmap is already decoded */ }
         return bitmap;
     }
    
    public BitmapFactory.Options getBitmapOptions(int times) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// These flags let older platforms drop the decoded pixels and decode them again from the
		// shared input; newer platforms ignore them.
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = times;
		return options;
	}
	

}
