/*
 * Applies an ENUM rewrite rule to a URL by Perl5 substitution. The rule's first character is its
 * delimiter, so a rule like !^.*$!abc! splits into two tokens and abc is returned with no regex at
 * all. Any other rule runs as s!...!...! through a shared LRU cache of compiled patterns.
 */
package cn.com.norverio.enumdns;

import java.util.StringTokenizer;

import org.apache.oro.text.PatternCache;
import org.apache.oro.text.PatternCacheLRU;
import org.apache.oro.text.perl.Perl5Util;

public class EnumUtils 
{
	private static PatternCache patternCache = new PatternCacheLRU();
	
	public static String substitute(String url, String rule) 
	{
		String delimiter = rule.substring(0, 1);
		
		StringTokenizer tkzr = new StringTokenizer(rule, delimiter);
		if (tkzr.countTokens() == 2) 
		{
			if (tkzr.nextToken().equals("^.*$")) 
			{
				return tkzr.nextToken();
			}
		}
	
		Perl5Util perl5util = new Perl5Util(patternCache);
		return perl5util.substitute("s" + rule, url);
	}
	
}
