package com.calromex.moabebe.util;

public class StringUtil {
	
	/**
	 * 빈 문자열인지 검사한다.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isEmpty(String value){
		boolean isEmpty = false;
			// Null and whitespace-only both count as empty, so "  " returns true.
			if(value == null || "".equals(value.trim())){
			isEmpty = true;
		}
		
		return isEmpty;

	}

}
