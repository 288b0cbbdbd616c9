/*
 * Holds a caller-number pattern with an optional trailing '*' and a stored length; match tests
 * whether a number begins with the pattern, ignoring the first character.
 */
package cn.com.norverio.wap.cmcc;

public class PhonePattern {
	private String pattern;
	private int len;
	public PhonePattern(String pat, int len) {
		// pat must not be null; a single trailing '*' is stripped, except when the whole pattern
		// is "*".
		setPattern( pat );
		this.len = len;
	}
	
	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
		// A pattern that is exactly "*" is kept as is and matches every number.
		if( this.pattern.equals("*") ) {
		} else if( this.pattern.endsWith("*") ) {
			this.pattern = this.pattern.substring(0, this.pattern.length()-1);
		}
	}
	
	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	/**
	 * @param len the len to set
	 */
	public void setLen(int len) {
		this.len = len;
	}
	/**
	 * @return the len
	 */
	public int getLen() {
		return len;
	}
	/**
	 * clid must not be null. "+8615923*" becomes "+8615923"; "+86159234" is at least as long, and
	 * positions 1 to 7 agree, so it matches.
	 */
	public boolean match(String clid) {
		boolean ret = false;
		if( this.pattern.equals("*") ) {
			return true;
		} else {
			// A number shorter than the pattern never matches.
			if( this.pattern.length() <=  clid.length() ) {
				int i = 0;
				// the first character is not compared
				for( i=1; i<this.pattern.length(); i++ ) {
					if( this.pattern.charAt(i) != clid.charAt(i) ) {
						break;
					}
				}
				if( i==this.pattern.length() ) {
					ret = true;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	public static void main(String[] args) {
		PhonePattern pp = new PhonePattern("+8615923*", 9);
		System.out.println(pp.match("+86159234"));
	}
	
}
