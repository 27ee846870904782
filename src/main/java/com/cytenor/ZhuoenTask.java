/*
 * Plain data holder for one task as used by ZhuoenService. packname is matched against installed
 * and newly added packages, applink is the download URL, and tasktype picks the polling window.
 */
package com.cytenor;

public class ZhuoenTask {
	/**
	 * Its first 8 characters are used as the key when ZhuoenService computes the completion code.
	 */
	public String adid;
	public String taskid;
	public String adtype;
	/**
	 * Also used as the downloaded APK's file name, so it must resolve inside the cache directory.
	 */
	public String name;
	public String packname;

	public String logo;
	public String description;
	public String size;
	public String text;
	public String starttips;
	public String point;
	public String unit;

	public String days;
	public String finishtime;
	public String applink;
	/**
	 * "0" gives a 3-minute window and "1" a 60-second one; other values never report completion.
	 */
	public String tasktype;

	public ZhuoenTask() {
		super();
	}

	public ZhuoenTask(String adid, String taskid, String adtype, String name,
			String packname, String logo, String description, String size,
			String text, String starttips, String point, String unit,
			String days, String finishtime, String applink, String tasktype) {
		super();
		this.adid = adid;
		this.taskid = taskid;
		this.adtype = adtype;
		this.name = name;
		this.packname = packname;
		this.logo = logo;
		this.description = description;
		this.size = size;
		this.text = text;
		this.starttips = starttips;
		this.point = point;
		this.unit = unit;
		this.days = days;
		this.finishtime = finishtime;
		this.applink = applink;
		this.tasktype = tasktype;
	}

	/**
	 * tasktype is left out of this text.
	 */
	@Override
	public String toString() {
		return "ZhuoenTask [adid=" + adid + ", taskid=" + taskid + ", adtype="
				+ adtype + ", name=" + name + ", packname=" + packname
				+ ", logo=" + logo + ", description=" + description + ", size="
				+ size + ", text=" + text + ", starttips=" + starttips
				+ ", point=" + point + ", unit=" + unit + ", days=" + days
				+ ", finishtime=" + finishtime + ", applink=" + applink + "]";
	}

}
