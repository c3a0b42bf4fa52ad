/*
 * Renders one step of an order-status row: the four-argument constructor stores the bean and
 * position, then initView inflates the status layout into this LinearLayout. It hides the left or
 * right text view according to the position, and shows the bean's status name beside a filled or
 * blank circle. Views built through the other constructors stay empty until initView is called.
 */
package com.lantenor.custome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenor.R;
import com.lantenor.beans.BeanOrderStatus;

public class CustomOrderStatus extends LinearLayout{
	private TextView tvStatus;
	private TextView tvLeft;
	private TextView tvRight;
	ImageButton ibPlaced;
	BeanOrderStatus bean;
	int index;
	Context context;
	
	public CustomOrderStatus(Context context) {
		super(context);
	}

	public CustomOrderStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomOrderStatus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The fields are set before initView because initView reads index from the field, not from a
	 * parameter.
	 */
	public CustomOrderStatus(Context context, BeanOrderStatus bean, int index) {
		super(context);
		this.bean = bean;
		this.context = context;
		this.index = index;
		initView(context, bean);
		
	}

	public void initView(Context context, BeanOrderStatus bean) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		// attachToRoot true makes the inflated views children of this view, so the findViewById
		// calls below find them.
		mInflater.inflate(R.layout.adapter_order_status, this, true);
		
		this.bean = bean;
		this.context = context;
		
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvLeft = (TextView) findViewById(R.id.tvLeft);
		tvRight = (TextView) findViewById(R.id.tvRight);
		ibPlaced = (ImageButton) findViewById(R.id.ibPlaced);
		
		// Index 0 hides tvLeft, -1 hides tvRight, and any other value, e.g. 3, shows both; a view
		// from another constructor has index 0 here.
		if(index == 0) {
			tvLeft.setVisibility(View.INVISIBLE);
			tvRight.setVisibility(View.VISIBLE);
		} else if(index == -1) {
			tvRight.setVisibility(View.INVISIBLE);
			tvLeft.setVisibility(View.VISIBLE);
		} else {
			tvRight.setVisibility(View.VISIBLE);
			tvLeft.setVisibility(View.VISIBLE);
		}

		tvStatus.setText(bean.getStatusName());
		if(bean.isDone()) {
			ibPlaced.setImageResource(R.drawable.fill_circle);
		} else {
			ibPlaced.setImageResource(R.drawable.blank_circle);
		}
	}
}
