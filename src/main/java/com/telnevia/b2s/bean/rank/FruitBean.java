/*
 * Plain data holder for one fruit: time left, position, id, name, star text and pick and claim
 * flags.
 */
package com.telnevia.b2s.bean.rank;

public class FruitBean {
	
	public long leftTime;
	public int position;
	public String id;
	public String name;
	public String star;
	
	public int canPick;
	
	/**已领取*/
	public int isAchieve;	
	
	public String leftStar;	//领取条件的总星数
}
