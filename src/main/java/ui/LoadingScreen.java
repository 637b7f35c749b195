/*
 * Shows a progress bar and a randomly chosen tip while GameCanvas swaps screens. step zeroes
 * progress and wraps the tip. Each update then advances progress and releases
 * GameCanvas.prevScreen once at 7. It then steps GameCanvas.nextScreen until that screen reports
 * ready, and at 10 makes it the current screen.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import control.GameConfig;
import tools.ScreenSize;
import tools.TextResources;
import tools.UiTools;

/**
 * 负责展示加载进度与随机贴士的加载界面。
 * <p>
 * 进度推进过程中会释放上一界面，并逐步准备下一界面，准备完成后切换过去。
 */
public final class LoadingScreen extends Screen {
	/**
	 * Set once the previous screen has been released; update steps the next screen only after this
	 * is true.
	 */
	private boolean dismissed = false;
	private int tipIndex = 0;
	/**
	 * Filled by step; render reads it without a null check, so step must run before the first
	 * render.
	 */
	private Vector tipLines = null;
	/** 指示下一屏资源已初始化完毕。 */
	boolean loaded = false;
	/** 加载进度计数器。 */
	private int progress = 0;

	/**
	 * 创建加载界面并关联控制器。
	 *
	 * @param controller 所属 {@link control.GameCanvas}
	 */
	public LoadingScreen(GameCanvas controller) {
		this.controller = controller;
	}

	/** 此屏幕无需释放资源。 */
	public final void release() {
	}

	/**
	 * 初始化进度并随机选取一条贴士。
	 *
	 * @return 始终返回 {@code true}
	 */
	public final boolean step() {
		this.progress = 0;
		this.tipIndex = UiTools.randomRange(0, TextResources.loadingTips.length - 1);
		this.tipLines = null;
		this.tipLines = new Vector();
		UiTools.wrapText(this.tipLines, TextResources.loadingTips[this.tipIndex], ScreenSize.screenWidth, 0);
		this.dismissed = false;
		return true;
	}

	/** 加载界面暂无按键处理。 */
	public final void keyPressed(int keyCode) {
	}

	/** 加载界面暂无按键处理。 */
	public final void keyReleased(int keyCode) {
	}

	/**
	 * 绘制进度条与加载随机贴士。
	 *
	 * @param graphics 目标画布
	 */
	public final void render(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
		if (GameConfig.rotation == 0) {
			graphics.drawImage(TextResources.loadWordImage, 2, ScreenSize.screenHeight - 107, 20);
			int i;
			for (i = 0; i < 5; i++) {
				// The first pass draws each image 10 px higher into a 10 px band, so the band
				// shows the image's lower strip as the empty bar.
				graphics.setClip(0, ScreenSize.screenHeight - 95, ScreenSize.screenWidth, 10);
				graphics.drawImage(TextResources.loadImage, i * 68, (ScreenSize.screenHeight - 95) - 10, 20);
			}
			for (i = 0; i < 5; i++) {
				// Fill width uses integer division, e.g. width 176 gives 17 px per step, 119 px at
				// progress 7 and 170 px at 10.
				graphics.setClip(0, ScreenSize.screenHeight - 95, (ScreenSize.screenWidth / 10) * this.progress, 10);
				graphics.drawImage(TextResources.loadImage, i * 68, ScreenSize.screenHeight - 95, 20);
			}
			graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			graphics.setColor(16777215);
			graphics.setFont(UiTools.smallFont);
			for (i = 0; i < this.tipLines.size(); i++) {
				graphics.drawString((String) this.tipLines.elementAt(i), 5,
						(ScreenSize.screenHeight - 83) + (i * UiTools.lineHeight), 20);
			}
		}
	}

	/**
	 * 推进进度值，并协调上一界面的释放与新界面的进入。
	 * <p>
	 * 进度到 7 时释放上一屏幕；之后反复调用下一屏幕的 {@link ui.Screen#step()}
	 * 直到其准备完成，进度到 10 后切换为当前屏幕。
	 */
	public final void update() {
		this.progress++;
		if (this.progress == 7 && !this.dismissed) {
			this.dismissed = true;
			if (GameCanvas.prevScreen != null) {
				GameCanvas.prevScreen.release();
				GameCanvas.prevScreen = null;
			}
		} else if (this.dismissed && !this.loaded) {
			if (GameCanvas.nextScreen != null && GameCanvas.nextScreen.step()) {
				this.loaded = true;
			} else if (this.dismissed && !this.loaded) {
				// A false step undoes this update's increment, so progress holds at 7 until the
				// next screen is ready; with a null next screen it stays there.
				this.progress--;
			}
		} else if (this.dismissed && this.loaded && this.progress >= 10) {
			// loaded is cleared here rather than in step, so the next loading pass starts unready;
			// progress reaches 10 two updates after the step that returned true.
			this.loaded = false;
			GameCanvas.currentScreen = GameCanvas.nextScreen;
			GameCanvas.nextScreen = null;
			if (GameConfig.rotation == 1) {
				GameConfig.rotation = 0;
			}
		}
	}

	/** 加载界面无需处理此回调。 */
	public final void onLeave() {
	}
}
