package com.zalmevik.ui.activity.team;

class PersonView {
	// id: ID, teamId: 团队ID, nickName: 昵称, name: 真实姓名, userPic: 用户头像
	// memberState: 成员状态（0：正常，1：锁定）
	int id;
	int teamId ;
	String userName;
	String nickName;
	String name;
	String userPic;
	int memberState;
	}
