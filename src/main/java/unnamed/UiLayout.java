/*
 * Loads UI layout tables and strings from uiform.bin and the UI animation set from uires.bin, then
 * draws animations, images, sprites and text centred in element boxes. Each element is a row of 18
 * shorts in layoutData[group][element]: entry 2 gates drawForm, entries 3 and 16 hold animation
 * ids, entries 9 to 12 a box, and entry 14 the text mode. The constructor must run, or loadLayout
 * and initAnimations be called, before any draw method, since all of them read the static tables
 * and animations. Every drawn position subtracts offsetX and offsetY from layout coordinates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI布局 - 从二进制文件加载UI布局并绘制
 *
 * 布局数据存储格式为二进制文件（.bin），通过DataInputStream读取。
 * 每个UI元素是一个数组，包含18个数值。
 */
public final class UiLayout {
    // 全局偏移量，所有UI绘制时的基准位置
    public static int offsetX;
    public static int offsetY;

    // 三层结构的UI布局数据（组、元素、元素属性列表）
    // 元素属性列表存储了UI的各种参数，如位置、大小、类型等
    public static short[][][] layoutData;

    // UI内容字符串库
    public static String[] stringTable;

    // 每个字符串对应的索引数据
    public static short[][] layoutIndex;

    // 动画图集数组（AnimLoader），用于存储和加载UI动画
    public static AnimationLoader[] forms = new AnimationLoader[90];
    // 精灵帧图集数组，管理UI动画帧
    public static SpriteFrame[] sprites = new SpriteFrame[90];

    // 默认UI主动画
    private static Animation mainAnim;

    // 动画加载器
    private static AnimationLoader loader;

    // 当前动画ID
    public static short animId;
    /**
     * currentAnimId is overwritten by each drawAnimAt and playAnim call, so it holds the id from
     * the most recent one.
     */
    public static short currentAnimId;

    // 光标动画
    private static Animation cursorAnim;

    // 界面滚动数据
    public static int scrollPos   = 0;
    public static int scrollKey   = 0;
    /**
     * Milliseconds a wrapped text stays still before it starts scrolling.
     */
    public static int scrollDelay = 1500;
    /**
     * Set whenever scrollKey changes; the delay is counted from this time.
     */
    public static long scrollStartTime;

    /**
     * 构造UI定位器，初始化布局数据
     */
    public UiLayout() {
        // The string table is read before the layouts because both sit in one stream in that
        // order.
        loadLayout("/bin/uiform.bin");
        initAnimations();
        // Offsets are subtracted when drawing, so these negative values shift everything 32 pixels
        // right and 56 pixels down.
        offsetY = -56;
        offsetX = -32;
    }

    /**
     * 加载布局数据
     * @param path 二进制文件路径
     */
    public static final void loadLayout(String path) {
        DataInputStream dis = null;
        try {
            // Loads from the root of the application's resources; on failure the error is printed
            // and the tables keep their previous values.
            dis = new DataInputStream("".getClass().getResourceAsStream(path));
            readStrings(dis);
            readLayouts(dis);
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取字符串与索引数据
     * @param dis 输入流
     * @throws java.io.IOException 当文件读取失败时抛出异常
     */
    private static void readStrings(DataInputStream dis) throws IOException {
        // Each entry has a count of shorts, the shorts themselves, then one UTF string.
        short numStrings = dis.readShort();

        stringTable = new String[numStrings];
        layoutIndex = new short[numStrings][];

        for (int i = 0; i < numStrings; i++) {
            short count = dis.readShort();
            layoutIndex[i] = new short[count];

            for (int j = 0; j < count; j++) {
                layoutIndex[i][j] = dis.readShort();
            }
            stringTable[i] = dis.readUTF();
        }
    }

    /**
     * 读取布局数据
     * @param dis 输入流
     * @throws java.io.IOException 当文件读取失败时抛出异常
     */
    private static void readLayouts(DataInputStream dis) throws IOException {
        short numLayouts = dis.readShort();
        layoutData = new short[numLayouts][][];

        for (int i = 0; i < numLayouts; i++) {
            short count = dis.readShort();
            layoutData[i] = new short[count][];

            for (int j = 0; j < count; j++) {
                // Every element is a fixed 18 shorts, with no per-row length in the file.
                layoutData[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                    layoutData[i][j][k] = dis.readShort();
                }
            }
        }
    }

    /**
     * 初始化UI动画
     * 该方法会加载UI动画资源并创建默认动画对象
     */
    public static final void initAnimations() {
        // The forms[0] check makes repeated calls do no work, so the resources load only once.
        if (forms[0] == null) {
            loader = new AnimationLoader();
            AnimationLoader.load("/bin/uires.bin", new int[] {0}, forms, sprites);
            mainAnim = new Animation(forms[0], 0, 0, 0);
            new Animation(forms[0], 10, 10, 0);
            cursorAnim = new Animation(forms[0], 0, 0, 0);
        }
    }

    // ========== 布局包装器 ==========
    public static final short getLeft(int group, int element) {
        return layoutData[group][element][2];
    }

    public static final short getTop(int group, int element) {
        return layoutData[group][element][3];
    }

    public static final short[] getBounds(int group, int element) {
        short[] result = new short[4];
        // Entries 9 to 12 copied into a new array: x, y, width and height, as the centring code
        // uses them.
        System.arraycopy(layoutData[group][element], 9, result, 0, 4);
        return result;
    }

    public static final int getType(int group, int element) {
        return layoutData[group][element][14];
    }

    public static final short getState(int group, int element) {
        return layoutData[group][element][16];
    }

    // ========== 绘制包装器 ==========

    /**
     * 绘制指定的UI表单
     * 根据组和元素ID获取动画ID并播放对应的动画
     * 同时绘制当前加载的动画
     */
    public static final void drawForm(Graphics g, int group, int element) {
        // An element index of -1 marks a deleted element, which is skipped.
        if(element == -1) {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }
        // Elements whose entry 2 is negative are not drawn.
        if(getLeft(group, element)>= 0) {
            playAnim(group, element);
            drawAnims(g);
        }
    }
    /**
      * 绘制动画在指定位置上
      * 根据组和元素ID获取动画ID，并在其坐标上播放动画
      */
    public static final void drawAnimAt(Graphics g, int group, int element, short[] extra) {
        // Entry 16 selects the animation for the cursor animation, and a negative id draws
        // nothing.
        currentAnimId = getState(group, element);

        if(currentAnimId < 0) {
            return;
        }

        // 计算绘制坐标（X=左+宽度/2-偏移X, Y=上+高度/2-偏移Y）
        short[] bounds = getBounds(group, element);
        // The box centre minus the offsets: box {40, 100, 60, 20} with offsets -32 and -56 gives x
        // = 40 + 30 + 32 = 102 and y = 100 + 10 + 56 = 166.
        int x = bounds[0] + bounds[2] / 2 - offsetX;
        int y = bounds[1] + bounds[3] / 2 - offsetY;

        cursorAnim.x = x;
        cursorAnim.y = y;

        // The action is switched only when the id changes, so the cursor animation keeps advancing
        // across frames.
        if (cursorAnim.action != currentAnimId) {
            cursorAnim.setAction(currentAnimId);
        }

        AnimationLoader.prepare(sprites);
        cursorAnim.draw(g);
        cursorAnim.update();
    }

    // 绘制图片到指定位置
    public static final void drawImageAt(Graphics g, Image img, int group, int element) {
        short[] bounds = getBounds(group, element);
        int x = bounds[0] + bounds[2] / 2 - offsetX;
        int y = bounds[1] + bounds[3] / 2 - offsetY;
        // The image is centred on the box centre, worked out the same way as for animations.
        g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * 绘制动画帧
     */
    public static final void drawSprite(Graphics g, Animation spr, int group, int element, boolean rebind) {
        short[] bounds = getBounds(group, element);
        int x = bounds[0] + bounds[2] / 2 - offsetX;
        int y = bounds[1] + bounds[3] / 2 - offsetY;

        spr.x = x;
        spr.y = y;

        // When rebind is set, prepare runs on the UI sprites and flag 8 is set on the animation
        // before it draws.
        if (rebind) {
            AnimationLoader.prepare(sprites);
            spr.setFlag(8);
        }
        spr.draw(g);
        spr.update();
    }

    /**
     * 播放指定动画
     */
    public static final void playAnim(int group, int element) {
        // Entry 3 is the animation id for mainAnim; this call only positions it and prepares the
        // sprites, and drawAnims then advances and paints it.
        currentAnimId = getTop(group, element);

        if(currentAnimId < 0) {
            System.out.println("动画ID不存在");
            return;
        }

        // 计算绘制坐标（X=左+宽度/2-偏移X, Y=上+高度/2-偏移Y）
        short[] bounds = getBounds(group, element);
        int x = bounds[0] + bounds[2] / 2 - offsetX;
        int y = bounds[1] + bounds[3] / 2 - offsetY;

        mainAnim.x = x;
        mainAnim.y = y;
        mainAnim.setAction(currentAnimId);
        AnimationLoader.prepare(sprites);
    }

    /**
     * 更新并绘制动画
     */
    public static final void drawAnims(Graphics g) {
        mainAnim.update();
        mainAnim.draw(g);
    }

    /**
     * 绘制指定UI字符串（完整）
     */
    public static final void drawText(Graphics g, String prefix, int group, int element,
                                     int alignment, int clipWidth, int clipHeight) {
        short[] bounds = getBounds(group, element);
        // The anchor comes from TextLayout for the given alignment; unlike the other draw methods,
        // the offsets are not subtracted here.
        short[] pos = TextLayout.offsetPoint(bounds, alignment, true);
        TextRenderer.drawStringWithOutline(g, prefix, pos[0], pos[1], alignment, clipWidth, clipHeight);
    }

    /**
     * 绘制带滚动效果的UI字符串
     * 根据UI类型和滚动状态调整绘制方式
     */
    public static final void drawScrollText(Graphics g, String text, int group, int element,
                                           int alignment, int clipWidth, int clipHeight, int key) {
        short[] bounds = getBounds(group, element);

        // Type 0 draws scrolling text in the box, type 1 draws wrapped text that scrolls up, and
        // any other type draws plain text.
        switch(getType(group, element)) {
            case 0:
                TextLayout.drawScrollingText(g , text,
                                              new Rect(bounds[0]-offsetX, bounds[1]-offsetY,
                                                        bounds[2], bounds[3]), clipWidth, clipHeight);
                break;
            case 1:
                // 滚动状态重置
                if(scrollKey != key) {
                    scrollPos = 0;
                    scrollKey = key;
                    scrollStartTime = System.currentTimeMillis();
                }

                // 绘制多行文本
                int height = TextLayout.drawWrappedText(g, text, scrollPos,
                                                         bounds[0]-offsetX, bounds[1]-offsetY, bounds[2], bounds[3],
                                                         alignment, clipWidth, clipHeight);

                // 延时结束后逐帧向上滚动
                if(System.currentTimeMillis()-scrollStartTime >= scrollDelay && height > bounds[3])
                    scrollPos--;

                // 滚动到底部时重置
                if(-scrollPos > height)
                    scrollPos = bounds[3];

                break;
            default:
                drawText(g, text, group, element, alignment, clipWidth, clipHeight);
                break;
        }
    }
}
