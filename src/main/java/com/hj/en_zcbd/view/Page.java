/*
 * Lays out one page of book views in two rows of three inside this FrameLayout, and tracks which
 * book is selected by long-click. The constructor builds one BookView per BookInfo. initView must
 * run afterwards: it wraps each book in its own RelativeLayout, positions it and attaches the
 * long-click listener. Long-clicks go through doInClick, which uses previous and once to move or
 * toggle focus, and clearSelect resets that state. getCover, setCover and pause pass the call on
 * to every book.
 */
package com.hj.en_zcbd.view;

import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hj.en_zcbd.Library;
import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.utils.Const;

import java.util.LinkedList;

/**
 * 一页图画，翻页时变化以满足翻页动画
 */
public class Page extends FrameLayout implements View.OnLongClickListener{
	private int bookNumber;
	private BookView[] bookviews;
	private RelativeLayout[] relative;
	private RelativeLayout.LayoutParams[] lps; 
	/**
	 * Index of the last long-clicked book, or -1 when none is selected.
	 */
	private int previous=-1;
	/**
	 * True after a repeat long-click on the same book has left it unfocused, so that the next
	 * repeat focuses it again.
	 */
	private boolean once=false;
	private Library context;
	
	
	public Page(Library context, AttributeSet attrs, LinkedList<BookInfo> book) {
		super(context, attrs);
		this.context=context;
		bookNumber=book.size();
		bookviews=new BookView[bookNumber];
		for (int i=0;i<bookNumber;i++){
			bookviews[i]=new BookView(context,book.get(i));
		}
	}
	public void initView(){
		relative=new RelativeLayout[bookNumber];
		lps=new RelativeLayout.LayoutParams[bookNumber];
		for (int i = 0; i < bookNumber; i++) {
			bookviews[i].initView();
			lps[i] = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bookviews[i].setParent(this);
			// The tag is the book's index, which doInClick reads back to find its BookView.
			bookviews[i].getBook().setTag(i);
			bookviews[i].getBook().setOnLongClickListener(this);
			bookviews[i].getView().setId(i);
			relative[i] = new RelativeLayout(context);
		}
		// Two rows of three books; a page with fewer books stops at the first missing slot
		try{
			for (int i = 0; i < 2; i++) {
				lps[i * 3 + 0].leftMargin = Const.width * 3 / 40;
				// Row 0 gets height/9 and row 1 gets height*2/5; with a height of 900 that is 100
				// and 360.
				lps[i * 3 + 0].topMargin = (1 - i) * Const.height / 9 + Const.height * i * 2 / 5;
				bookviews[i * 3 + 0].setButtonPosition(true);
				relative[i * 3 + 0].addView(bookviews[i * 3 + 0].getView(),
						lps[i * 3 + 0]);
				addView(relative[i * 3 + 0]);
				
				lps[i * 3 + 1].leftMargin =  Const.width  * 37 / 94 ;
				lps[i * 3 + 1].topMargin = (1 - i) * Const.height / 9 + Const.height * i * 2 / 5;
				bookviews[i * 3 + 1].setButtonPosition(true);
				relative[i * 3 + 1].addView(bookviews[i * 3 + 1].getView(),
						lps[i * 3 + 1]);
				addView(relative[i * 3 + 1]);
				
				lps[i * 3 + 2].leftMargin =   Const.width  * 17 / 40 ;
				lps[i * 3 + 2].topMargin = (1 - i) * Const.height / 9 + Const.height * i * 2 / 5;
				bookviews[i * 3 + 2].setButtonPosition(false);
				relative[i * 3 + 2].addView(bookviews[i * 3 + 2].getView(),
						lps[i * 3 + 2]);
				addView(relative[i * 3 + 2]);
			}
		}catch (IndexOutOfBoundsException e) {
			
		}
	}

	public void getCover(){
		for (int i = 0; i < bookNumber; i++) {
			bookviews[i].drawCover();
		}
	}
	public void setCover() {
		for (int i = 0; i < bookNumber; i++) {
			bookviews[i].setCover();
		}
	}
	public boolean onLongClick(View v) {
		doInClick(v);
		return true;
	}
	/**
	 * Each call first unfocuses the previously clicked book. A different book then gains focus and
	 * once is cleared, while repeat clicks on one book alternate: with previous at -1, a click on
	 * book 2 focuses it, a second click unfocuses it and sets once, and a third focuses it again
	 * and clears once.
	 */
	public void doInClick(View v) {
		int now = (Integer) v.getTag();
		if (previous >= 0){
			bookviews[previous].loseFocus();
			if ((now == previous && once) || now != previous) {
				bookviews[now].getFocus();
				if (now != previous)
					once = false;
			}
			if (now == previous)
				once = !once;
		}else
			bookviews[now].getFocus();
		previous=now;
	}
	/**
	 * Returns the page to its initial no-selection state, so the next long-click simply focuses
	 * its book.
	 */
	public void clearSelect(){
		if (previous >= 0)
			bookviews[previous].loseFocus();
		previous=-1;
		once=false;
	}
	public boolean pause() {
		// Every book's pause runs, even after one has returned true; the result is true if any of
		// them did.
		boolean isCancelled = false;
		for (int i = 0; i < bookNumber; i++)
			if (bookviews[i].pause())
				isCancelled = true;
		return isCancelled;
	}
}
