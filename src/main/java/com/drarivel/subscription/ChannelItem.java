/*
 * Holds one channel as plain fields that ChannelManage reads and writes; toString returns the name
 * alone.
 */
package com.drarivel.subscription;

/**
 * A news channel: its server id and name, its place in the user's order and whether the user
 * chose it (1) or not (0).
 */
public class ChannelItem {
	private int id;
	private String name;
	/**
	 * ChannelManage saves this as the channel's 1-based list position.
	 */
	private int orderId;
	/**
	 * An Integer, so it is null until set; ChannelManage reads and writes 1 for every saved
	 * channel.
	 */
	private Integer selected;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public Integer getSelected() {
		return selected;
	}

	public void setSelected(Integer selected) {
		this.selected = selected;
	}

	/** the name, as the channel screen's grids show it */
	@Override
	public String toString() {
		return name;
	}
}
