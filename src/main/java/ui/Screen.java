package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;

/**
 * 游戏各个显示界面的抽象基类，
 * 以便 {@link control.GameCanvas} 能够在加载界面与功能界面之间切换。
 */
public abstract class Screen {
	public GameCanvas controller = null;
	/** 分步准备时的当前步骤。 */
	protected int phase = 0;

	/**
	 * 绘制当前帧。
	 *
	 * @param graphics 由宿主 {@link GameCanvas} 提供的目标画布
	 */
	public abstract void render(Graphics graphics);

	/**
	 * 推进内部动画或计时器。
	 */
	public abstract void update();

	/**
	 * 将按键按下转发到界面。
	 *
	 * @param keyCode 触发事件的按键代码
	 */
	public abstract void keyPressed(int keyCode);

	/**
	 * 在按键释放时通知界面。
	 *
	 * @param keyCode 停止输入的按键代码
	 */
	public abstract void keyReleased(int keyCode);

	/**
	 * 在销毁界面前释放所有自有资源。
	 */
	public abstract void release();

	/**
	 * 完成界面进入阶段的准备工作。
	 *
	 * @return 当初始化完成并可用时返回 {@code true}
	 */
	public abstract boolean step();

	/**
	 * 界面离开时的回调。
	 */
	public abstract void onLeave();
}
