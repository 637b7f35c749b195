/*
 * Holds the game's text and the two loading-screen images as public static fields that other
 * classes read by name. None of the fields is final, so any of them can be replaced at run time.
 * The images load through UiTools.loadImage during class initialization, so the first read of any
 * field here triggers both loads. The arrays are indexed by whoever reads them: mapNames by the
 * current map id (mapNames[31] is 米内亚村, the map the tests start on, and mapNames[15] is 火焰祭坛, the
 * first boss arena), prologueLines by chapter, and helpLines and endingLines by page.
 */
package tools;

import javax.microedition.lcdui.Image;

/**
 * 游戏中的全部文字与加载界面的两张图片。
 */
public final class TextResources {
    /** 加载进度条：第 0..9 行为已填充部分，第 10..19 行为空槽。 */
    public static Image loadImage = UiTools.loadImage("/ui/load.png");
    /** “加载中”字样。 */
    public static Image loadWordImage = UiTools.loadImage("/ui/loadword.png");

    /** 地图名，按 GameConfig.mapId 索引。 */
    public static String[] mapNames = {
            "米内亚平原", "北方草原", "杂木林", "祭坛遗迹", "林中小径", "东方山道", "岩石峡谷", "旧矿坑",
            "矿坑深处", "地下水道", "水道深处", "泽普村", "泽普村郊外", "达姆之塔入口", "达姆之塔二层", "火焰祭坛",
            "塔楼回廊", "古代书库", "蝙蝠巢穴", "塔楼三层", "塔楼四层", "镜之回廊", "飞刀之间", "塔楼五层",
            "塔楼六层", "幻影回廊", "分身之间", "塔楼七层", "塔楼八层", "塔顶前厅", "达姆之塔顶", "米内亚村",
            "村长的家", "村中广场", "村外小路", "雨之森", "森林深处", "神殿入口", "神殿回廊", "神殿深处",
            "神殿地下", "封印之间", "港口", "港口仓库", "灯塔", "灯塔顶层", "沉船之谷", "海岸"};
    /** 加载界面的贴士。 */
    public static String[] loadingTips = {
            "提示：按住方向键撞向敌人即可攻击。", "提示：站着不动时体力会慢慢恢复。", "提示：按1键使用回复药。",
            "提示：左软键打开菜单，可存档与装备。"};
    /** 序章字幕，每行对应一章。 */
    public static String[][] prologueLines = {
            {"很久以前，", "伊苏之国受到神的守护。"},
            {"六位神官与六本伊苏之书，", "带来了和平与繁荣。"},
            {"某一天，魔物从地底涌出，", "国土陷入了黑暗。"},
            {"神官们带着书隐去，", "传说从此中断。"},
            {"数百年后，红发剑士", "亚特鲁来到了这片土地。"},
            {"暴风雨中，", "他的船撞上了礁石。"},
            {"醒来时，他已躺在海岸上……"}};
    /** 主菜单第 2 项：游戏说明（第 0、3 行为居中的标题）。 */
    public static String[] helpLines = {
            "操作说明", "方向键或2/4/6/8键：移动", "按住方向键撞向敌人：攻击", "游戏提示",
            "靠近人物可以对话，对话中按确定键翻页。", "击败敌人可获得经验与金钱，经验足够时等级提升，攻击、防御与体力随之提高。",
            "1键：使用回复药，立即恢复全部体力。", "站立不动时体力会慢慢恢复。", "左软键：打开菜单。菜单中可以购买能力、存档、读档、装备武器与防具、查看道具。",
            "首领所在的地方无法存档，请在进入前存档。", "村中的商人出售武器与防具，金钱足够时可以购买。",
            "宝箱只能打开一次，里面有金钱或道具。", "有些人需要满足条件后才会说出新的话，条件可能是金钱、道具或完成其他事件。",
            "右软键：返回。"};
    /** 结局的各页文字。 */
    public static String[] endingLines = {
            "达姆之塔顶的魔物倒下了。", "六本伊苏之书重新聚在一起。", "光芒照亮了埃斯特利亚的天空。",
            "亚特鲁的冒险，就此告一段落。"};
    /** 主菜单第 4 项：关于。 */
    public static String[] aboutLines = {"关于", "伊苏 动作角色扮演游戏", "适用于240x320屏幕的手机。"};
    /** 暂停菜单的系统画面：[0] 文字页，[1] 音乐，[2] 返回主菜单，[3] 开，[4] 关。 */
    public static String[] optionLabels = {"游戏帮助", "音乐", "返回主菜单", "开", "关"};
    /** 暂停菜单第 9 状态的标签。 */
    public static String[] infoLabels = {"等级", "攻击", "防御"};
    /** 游戏中的文字页，只用 textPages[2]。 */
    public static String[][] textPages = {{""}, {""},
            {"游戏帮助", "方向键移动，撞向敌人攻击。", "1键使用回复药。", "站立不动可恢复体力。"}};

    public static String pressAnyKeyText = "按任意键";
    public static String gameOverText = "游戏结束";
    public static String tutorialQuestion = "是否观看教学？";
    public static String chooseText = "请选择";
    public static String confirmText = "确定";
    public static String skipText = "跳过";
    public static String nextPageText = "下一页";
    public static String backText = "返回";
    public static String levelText = "等级";
    /**
     * Save and load prompts, running from choosing a slot through the confirm question to the
     * saving and finished messages, plus the refusal shown where saving is not allowed.
     */
    public static String noSaveText = "没有存档";
    public static String chooseLoadSlotText = "请选择要读取的存档";
    public static String saveSlotHint = "请选择存档位置";
    public static String confirmSaveText = "确定存在这里吗？";
    public static String saveBlockedText = "这里不能存档";
    public static String savingText = "存档中……";
    public static String savedText = "存档完成";
    /**
     * A yes/no box: the two key labels go with a question split over two lines, 确定要返回 and 主菜单吗？,
     * and a warning that unsaved progress is lost.
     */
    public static String dialogLeftKey = "是";
    public static String dialogRightKey = "否";
    public static String dialogUpperLine = "确定要返回";
    public static String dialogLowerLine = "主菜单吗？";
    public static String dialogMessage = "未存档的进度将会丢失";
    /**
     * The prefix ends in a colon and the suffix is the money unit 金, so together they read as a
     * label and a unit around an amount.
     */
    public static String pricePrefix = "价格：";
    public static String priceSuffix = "金";
    public static String purchasedText = "购买成功";
    public static String priceText = "价格：";
    /**
     * Shop texts for buying, for confirming a purchase, and for the reply when the item is already
     * owned.
     */
    public static String buyText = "购买";
    public static String confirmBuyText = "确定购买吗？";
    public static String alreadyOwnedText = "已经拥有";
    public static String pleaseWaitText = "请稍候……";
    public static String boughtText = "购买成功";
    /**
     * Refusal messages: too many to carry, too little money, and a value already at its limit.
     */
    public static String cannotCarryMoreText = "无法携带更多";
    public static String notEnoughMoneyText = "金钱不足";
    public static String maxedText = "已达到上限";
}
