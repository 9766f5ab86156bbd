/*
 * Sorts the screen into a size class once, from the default display, and stores the layout values
 * in public static fields. SIZE_TYPE fills those fields only while SCREEN_TYPE is still -1, so
 * later calls return the cached class. landingFontSize calls it and maps the class to FONT_SIZE.
 * The getters return whatever the fields hold, so they give the starting values until one of those
 * two methods has run.
 */
package com.elsarex.ui.common;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import com.elsarex.ui.entity.ViewPosition;

public class MultiscreenUtils {

	public static boolean isCheck = false;
	public static int SCREEN_TYPE = -1;
	public static int FONT_SIZE = 10;
	
	public static int LANDING_TOP = 50;  // 按钮开始的y轴坐标	
	public static int SCREEN_WIDTH = 320;
	
	public static int SCALE = 1;
	// 键盘下 第一行字体X,Y与整个键盘的偏移量
	public static int SEC_BTN_WORDSX = 45;
	public static int SEC_BTN_WORDSY = 70;
	
	public enum SCREEN { NORMAL, SMALL, LARGE, }
	public static int FONT_ADD = 0;
	public static ViewPosition position = null;
	public static SCREEN SIZE_TYPE = SCREEN.NORMAL;
	
	/**
	 * A width of 240 or less gives 0 (SMALL); otherwise a height of 423 or less gives 3, 480 or
	 * less gives 1, and anything taller gives 2 with SCALE 2 and FONT_ADD 5. For example, 320x480
	 * gives 1 with LANDING_TOP 46.
	 */
	public static int SIZE_TYPE(Activity activity){		
		if(SCREEN_TYPE==-1){
			WindowManager wm=activity.getWindowManager();
			Display display=wm.getDefaultDisplay();
			int h=display.getHeight();
			
			SCREEN_WIDTH = display.getWidth();
			if(SCREEN_WIDTH <= 240){
				LANDING_TOP = 41;
				SEC_BTN_WORDSX = 32;
				SEC_BTN_WORDSY = 60;
				SCREEN_TYPE = 0;
				SIZE_TYPE = SCREEN.SMALL;
			}else{
				if(h<=423){
					LANDING_TOP = 45;
					// Class 3 keeps the starting text offsets 45 and 70 and leaves SIZE_TYPE as it
					// was.
					SCREEN_TYPE = 3;
				}else if(h<=480){
					LANDING_TOP = 46;
					SCREEN_TYPE=1;
					SEC_BTN_WORDSX = 42;
					SEC_BTN_WORDSY = 70;
					SIZE_TYPE = SCREEN.NORMAL;
					
				}else {
					LANDING_TOP = 80;
					SCALE=2;
					SCREEN_TYPE=2;
					SEC_BTN_WORDSX = 52;
					SEC_BTN_WORDSY = 90;
					SIZE_TYPE = SCREEN.LARGE;
					FONT_ADD = 5;
				}							
			}
		}
		return SCREEN_TYPE;
	}
	
	/**
	 * Class 0 gives 9, class 1 gives 12, class 2 gives 16, and class 3 falls to the default of 13.
	 */
	public static void landingFontSize(Activity activity){
		int t=SIZE_TYPE(activity);
		switch(t){
			case 0:FONT_SIZE=9;break;
			case 1:FONT_SIZE=12;break;
			case 2:FONT_SIZE=16;break;
			default:FONT_SIZE=13;
		}	
	}
	
	public static int getSecButtonWordSX(){
		return SEC_BTN_WORDSX;
	}
	
	public static int getSecButtonWordSY(){
		return SEC_BTN_WORDSY;
	}
	
	public static int getFontSize(){
		return FONT_SIZE;
	}
	
}
