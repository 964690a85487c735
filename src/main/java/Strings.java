/**
 * The game's texts that the screens read by index.
 */
public class Strings {
   /**
    * The three intro items of state 3, one shown under each item as it finishes.
    */
   public static String[] introTexts = new String[]{"江湖沉寂多年，一位刺客早已隐退山林。", "一夜之间，一个家族惨遭灭门，只有一名女子逃出。", "两人相遇，一场阴谋就此揭开。"};
   /**
    * The three skill intro items of state 8.
    */
   public static String[] skillTexts = new String[]{"0键：第一个技能。", "7键：第二个技能。", "9键：第三个技能。"};
   /**
    * Name of each chapter, shown on the start-chapter screen.
    */
   public static String[] chapterNames = new String[]{"第一章 隐退", "第二章 灭门", "第三章 追踪", "第四章 山寨", "第五章 古寺", "第六章 密林", "第七章 城关", "第八章 地宫", "第九章 决战前夜", "第十章 真相"};
   /**
    * Description of each chapter, shown under its name.
    */
   public static String[] chapterDescriptions = new String[]{"山中小村遭到袭击，刺客再次拔刀。", "循着血迹，找到那名逃出的女子。", "一路追查凶手的踪迹。", "闯入山寨，击退守卫。", "古寺中藏着一封密信。", "穿过密林，甩开追兵。", "守城的将军拦住了去路。", "地宫深处机关重重。", "决战之前，敌人倾巢而出。", "揭开阴谋，了结恩怨。"};
   /**
    * Pairs per chapter for the records screen: the chapter number, read as "第" + n + "章", then
    * its short title.
    */
   public static String[] chapterLabels = new String[]{"一", "隐退", "二", "灭门", "三", "追踪", "四", "山寨", "五", "古寺", "六", "密林", "七", "城关", "八", "地宫", "九", "前夜", "十", "真相"};
   /**
    * The six totals of the second records tab: kills, best combo, deaths, items, skills used and
    * chapters cleared.
    */
   public static String[] statLabels = new String[]{"杀敌总数", "最高连击", "死亡次数", "道具总数", "技能次数", "通关次数"};
}
