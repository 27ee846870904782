/*
 * Holds one goods item: ids and texts as strings, counts and state as ints, and a boolean flag.
 * toString lists every field except danjia and bw, which helps when reading logs.
 */
package com.bravevel.libaozhushou.bean;

public class Product {
	public String good_id,thumb_home,title,goodstimes,winnerName,winnerUserid,winnerCode,winnerPhoto,opentime,codes,price;
	public int nowcount,maxcount,number,winnerNum,state,daojishi,danjia;
	public boolean bw;
	@Override
	public String toString() {
		return "Product [good_id=" + good_id + ", thumb_home=" + thumb_home
				+ ", title=" + title + ", goodstimes=" + goodstimes
				+ ", nowcount=" + nowcount + ", maxcount=" + maxcount
				+ ", number=" + number + ", winnerName=" + winnerName
				+ ", winnerUserid=" + winnerUserid + ", winnerCode="
				+ winnerCode + ", winnerPhoto=" + winnerPhoto + ", winnerNum="
				+ winnerNum + ", opentime=" + opentime + ", codes=" + codes
				+ ", state=" + state + ", daojishi=" + daojishi + ", price="
				+ price + "]";
	}
}
