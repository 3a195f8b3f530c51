/*
 * Connects the game screen to server requests made through GameLauncher and reports each outcome
 * to a ControllerListener. Each request method sets errorKind, calls onToggle(false) on the
 * listener, and then sends through the canvas; uploadScore and loadRank also arm a 10 second
 * timer. A caller must poll checkTimeout for that timer to fire. Replies come back through
 * onResponse. There they are either passed on as messages, cached in userInfo, exchangeInfo or
 * rankList, or turned into an error whose text showError picks from errorKind.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameController implements ResponseListener {
	//当前状态
	public static int state = 0;

	public PlayerInfo userInfo;
	public ExchangeInfo exchangeInfo;
	public RankEntry[] rankList;

	public GameLauncher canvas = null;
	private boolean timerActive = false;    // 服务器连接超时
	/**
	 * errorKind and timerStart are static, so every controller shares them; errorKind picks the
	 * message showError sends.
	 */
	private static int errorKind = 0;
	private static long timerStart = 0L;
	private ControllerListener callback = null;

	public GameController(MIDlet midlet, Display display, Displayable back, int loadScreen, int welcomeScreen, int selectScreen, int healthScreen, ControllerListener listener, int gameId, int channelId, String url) {
		
		// 初始化
		canvas = new GameLauncher(midlet, display, back, this,
				240, 320,
				-6,
				-7, gameId, channelId, url);

		callback = listener;
	}

	/**
	 * 开始计时
	 */
	public final void startTimer(int k) {
		this.errorKind = k;
		this.timerActive = true;
		this.timerStart = System.currentTimeMillis();
	}
	/**
	 * Fires only when polled. For example, startTimer at time T followed by a poll at T+10000 ms
	 * reports an error, and showError clears timerActive so later polls stay quiet.
	 */
	public final void checkTimeout() {
		if (this.timerActive && (System.currentTimeMillis() - this.timerStart >= 10000L)) {
			this.showError(false);
		}
	}

	/**
	 * No timer is armed here, so a failed forum request surfaces only through an exception or
	 * through the reply.
	 */
	public final void loadForum() {
		// 设置当前状态为获取论坛信息
		this.errorKind = 1;
		// 把controller中的计时器停止
		this.callback.onToggle(false);
		// 在canvas中发送信息给服务器
		try {
			this.canvas.sendValue(1, /* 取论坛 */10);
			System.out.println("\ufffd\ufffd\u0333" + NetConfig.forumInfo
					+ "   \ufffd\ufffd\u00bd\ufffd\ufffd" + this.canvas.core.getForumInfo());
		} catch (Exception e) {

			this.showError(false);
			e.printStackTrace();
		}
	}

	public final void loadExchange() {
		errorKind = 6;
		callback.onToggle(false);
		canvas.sendValue(1, 12);
	}
	
	public final void uploadScore(int score, String uid, String key, String nick) {
		// 设置当前状态为发送得分
		this.errorKind = 2;
		// 把controller中的计时器停止
		this.callback.onToggle(false);
		
		// 在canvas中发送信息给服务器
		try {
			// Without player info, or in mode 0, the score goes up with no challenge. Mode 1 uses
			// exchangeInfo, which a type-8 reply must already have filled. Any other mode sends
			// nothing but still arms the timer.
			if (this.canvas.core.getPlayerInfo() == null || (this.canvas.core.getPlayerInfo().challengeMode == 0)) {
				this.canvas.sendRecord(score, "", 0, 0, uid, key, nick);
				System.out.println("无挑战上传");
			} else if (this.canvas.core.getPlayerInfo().challengeMode == 1) {
				this.canvas.sendRecord(score, this.exchangeInfo.challengeId, this.exchangeInfo.challengeScore, 0, uid, key, nick);
			}
			
			this.startTimer(2);				
		} catch (Exception e) {
			this.showError(false);
		}
	}
	
	/**
	 * The rank request goes out through showScreen(2005) rather than sendValue, and its data
	 * returns as a type-9 reply.
	 */
	public final void loadRank() {
		errorKind = 3;
		callback.onToggle(false);
		state = 0;
		
		canvas.showScreen(2005);
		
		this.startTimer(3);
	}	

	private void showError(boolean toggle) {
		// Kinds 6, 0 and any other unlisted value fall through to the generic message. The flag is
		// true here, whereas successful replies pass false.
		this.callback.onMessage(this.errorKind, true,  (this.errorKind == 1) ? "访问论坛异常" : ((this.errorKind == 3) ? "获取排行榜数据异常" : ((this.errorKind == 5) ? "金豆支付异常" : ((this.errorKind == 4) ? "Q币支付异常" : ((this.errorKind == 2) ? "上传积分异常" : ((this.errorKind == 7) ? "获取数据异常" : "出错啦"))))));
		// Disarming the timer here keeps checkTimeout from reporting the same failure again.
		this.timerActive = false;
		this.timerStart = 0L;
	}

	public final void onResponse(int type, TextEntry textEntry) {
		try {
			if (GameController.state == 1) {
				this.callback.onItem(type, textEntry);
				return;
			}
			switch (type) {
				case 1 :
				case 3 :
				case 4 :
				case 12 :
				case 13 : {
					// An id of 0 means success, so the server text is passed on with the flag
					// false. Any other id becomes the errorKind message.
					if (textEntry.id == 0) {
						String s = textEntry.text;
						this.timerActive = false;
						this.callback.onMessage(this.errorKind, false, s);
						break;
					}
					this.showError(false);
					break;
				}
				// Types 7, 8 and 9 only cache core data and leave timerActive as it is. On a
				// nonzero id, types 7 and 8 return without any message.
				case 7 :
					if (textEntry.id == 0) {
						this.userInfo = GameController.this.canvas.core.getPlayerInfo();
						System.out.println("\ufffd\ufffd\ufffd\ufffd:" + this.userInfo.userId 
								         + "\ufffd\u01f3\ufffd:" + this.userInfo.userName
								         + "\ufffd\ufffd\ufffd\ufffd:" + this.userInfo.points
								         + "\ufffd\u0571\ufffd:" + this.userInfo.coins
								         + "\ufffd\ufffd\ufffd\ufffd:" + this.userInfo.gems);
					} else {
						return;
					}
					break;
				case 8 : 
					if (textEntry.id == 0) {
						this.exchangeInfo = GameController.this.canvas.core.getExchangeInfo();
					} else {
						return;
					}
					break;
				case 9 :
					if (textEntry.id == 0) {
						this.rankList = GameController.this.canvas.core.getRankList();
					}
					return;			
			}
		} catch (Exception e) {
			this.showError(false);
		}
	}
}
