/*
 * Runs a full-screen tile game drawn in a 128 by 128 area centred on the canvas. A static state
 * code decides what update advances and what paint draws: intro and title, chunked tile loading,
 * the main menu, room play, the in-game menu, save and load dialogs, game over and an ending
 * sequence. The key handlers only set latches, one-shot flags and a pending direction. Update
 * consumes these and clears the one-shot flags at the end of each call. Play logic moves the
 * player and four enemies and resolves hits through calcDamage. When a room must be redrawn it
 * sets state 15, which paint counts down and renders into the 120 by 88 stageBuffer before
 * returning to state 10. Progress is copied to snapshot objects and written as 150 string records,
 * and settings are kept in a separate three-record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost all game state lives in static fields that every instance shares. Each instance holds
 * only the images, the sound, the margins and two menu indexes. paint works in a 128 by 128
 * coordinate space shifted by marginX and marginY.
 */
public class GameCanvas extends FullCanvas {
  /**
   * initPlayer replaces this with a new Hero at every new start or return to the main menu, so a
   * reference kept from before points at the old object.
   */
  public static Hero player = null; //主角
  /**
   * Codes in use: below -1 is the intro, 0 and 49 pass on to the next state, 5 is the title, 50
   * loads tiles, -1 is the main menu, 10 is play and 15 is the room redraw. 20 is the in-game
   * menu, 30 is game over, 40 is the ending and 60 is the save or load dialog. Exit from the main
   * menu sets 100.
   */
  public static int state = -5; //状态
  /**
   * Saved as an index from 0 to 3 multiplied by 50. It is held at 200 while a newly entered room
   * is redrawn, and paint restores it from previousDifficulty when that redraw ends.
   */
  public static int difficulty = 100; //难度
  /**
   * A shared countdown. It counts redraw frames in state 15, game-over updates in state 30 and the
   * ending clock in state 40, which starts at 621. Play ticks run only while it is 0 or less.
   */
  public static int timer = 0; //定时器
  /**
   * Index 0 is music and index 1 is vibration. Index 2 keeps the music setting through the ending,
   * which forces index 0 off and restores it from index 2 when it returns to the main menu.
   */
  public static boolean[] options = {
      true, true, false}; //设置选项:音乐,振动,音乐备份
  private int optionIndex; //选择索引
  /**
   * Help page from 0 to 9. Each page shows the five menuText lines starting at pageIndex * 5.
   */
  private int pageIndex; //页索引
  private static MIDPHydlide midlet = null; //MIDlet
  private static Monster[] enemies = null; //敌人
  /**
   * Save writes from these copies and load reads into them. Their Monster objects are made once in
   * initResources and are reused for every save.
   */
  private static Monster[] enemySnapshot = new Monster[4]; //敌人快照
  /**
   * Filled by saveSnapshot or readGameRecords, and copied into player by restoreSnapshot.
   * writeGameRecords reads only this copy, never the live player.
   */
  private static Hero playerSnapshot = new Hero(); //主角快照
  private static Graphics bufferGraphics = null; //图形
  /**
   * loadMenuText refills this on every menu paint, according to the menu level, the state and the
   * cursor. The help text uses slots 0 to 56.
   */
  private static String[] menuText = new String[60]; //菜单内容
  private static String currentText = null;
  /**
   * Slots 0 and 3 hold the intro and title art, slot 1 the status panel and slot 2 a strip cut up
   * by drawClippedImage. Slots 5 and 6 hold the menu bar and background loaded after the title.
   * Slots 0, 3 and 4 are cleared when the title ends.
   */
  public Image[] images = new Image[7]; //图片
  /**
   * Tiles and sprites decoded from three resource chunks. Room maps index them by tile value, and
   * sprites are drawn with kind plus frame.
   */
  private static Image[] tileImages = new Image[131]; //图块图片
  /**
   * Off-screen image of the current room: 15 columns by 11 rows of 8-pixel tiles. Play frames copy
   * it and draw the sprites on top.
   */
  private static Image stageBuffer = null; //缓存
  private static int offsetX = 0; //X轴的偏移量
  private static int offsetY = 0; //Y轴的偏移量
  /**
   * On the main menu: 0 start, 1 continue, 2 help, 3 settings, 4 exit. In the in-game menu, value
   * 1 is skipped, and 0, 2, 3 and 4 stand for the four items painted there.
   */
  private static int menuCursor = 0; //菜单光标
  /**
   * Set to 10 when the dialog opens from play. updateSaveDialog and paint choose their return path
   * and layout by comparing it with 10 and 20.
   */
  private static int menuOrigin = 0; //菜单起点
  /**
   * The state that continue in the in-game menu returns to; it is set as the menu opens.
   */
  private static int returnState = 0; //返回状态
  /**
   * In the dialog, select with 1 starts the save or load, and select with 0 closes the dialog.
   */
  private static int saveChoice = 0; //保存选择
  private static int previousDifficulty = 100; //之前难度
  private static int screenWidth = 0; //宽
  private static int screenHeight = 0; //高
  /**
   * Settings row: 0 is vibration (options[1]) and 1 is music (options[0]). It wraps between the
   * two.
   */
  private static short cursorRow = 0; //光标行
  /**
   * 0 turns the chosen setting on and 1 turns it off.
   */
  private static short confirmChoice = 0; //确认选择
  /**
   * 0 is the top list, 1 the help pages or settings rows, and 2 the on/off choice for one setting.
   */
  private static short menuLevel = 0; //菜单等级
  /**
   * -1 shows nothing in the right status panel, 0 to 3 show that enemy's health and sprite, 4 the
   * icon shown after a save and 5 the icon shown after a load.
   */
  private static short targetIndex = 0; //目标索引
  /**
   * The number of ticks the panel keeps the last target after hits stop. It is set to 10 on each
   * hit.
   */
  private static short attackCooldown = 0; //攻击冷却时间
  /**
   * Height in pixels of the bands the ending draws. It grows during the ending and is reset to 3
   * when the ending returns to the menu.
   */
  private static short bandHeight = 3; //频带高度
  /**
   * Below 10 the dialog is asking. 29 (0x1d) runs the save or load on the next update, and 28
   * (0x1c) leaves the dialog one update after that.
   */
  private static short loadPhase = 0; //加载阶段
  /**
   * The room at the start of the current play tick. Comparing it with the player's room after step
   * shows whether step moved the player to another room.
   */
  private static short lastRoomX = 0; //上次房间X
  private static short lastRoomY = 0; //上次房间Y
  /**
   * A shared counter. It counts intro updates up to 75, then tracks tile loading through 30, 60,
   * 99 and 100, which is also the loading bar's width in pixels.
   */
  private static short progress = 0; //进度
  private static short scrollFrame = 0; //滚动帧
  /**
   * 0 for key code -1, 1 for -2, 2 for -3 and 3 for -4. 5 means no direction.
   */
  private static byte pendingKey = 0; //按下键
  /**
   * Indexes 0, 12 and 13 are one-shot presses: any key or key 0, code -6 and code -7. update
   * clears them at its end. Most other indexes are latches that a press may clear and a release
   * sets again: 1 to 4 the directions, 5 key 0, 6 any key on the intro screens or key 4 in play.
   * The rest are 7 key 5, 8 key 2, 9 key 1, 10 key #, 11 key 7, and 14 and 15 the codes -6 and -7.
   */
  private static boolean[] keyStates = new boolean[16]; //按键状态
  /**
   * Set by key 0 in play and passed to triggerEvents in the next play tick, which clears it
   * whether or not it was used.
   */
  private static boolean actionPressed = false; //动作按下
  /**
   * Becomes true when records are read or a save finishes. It shows the continue entry and
   * preselects it after game over, the ending or loading.
   */
  private static boolean hasSave = false; //有存档
  /**
   * Decides whether the shared dialog saves (true, opened by key 2) or loads (false, opened by key
   * 1).
   */
  private static boolean isSaving = false; //保存中
  /**
   * While this is true, playSound ignores new requests, so only one Sound plays at a time.
   */
  private static boolean soundPlaying = false; //声音播放
  private Sound music; //音乐
  /**
   * The byte length of each of the 131 encoded tile images, in the order they sit in the three
   * resource chunks. loadBinaryImages reads exactly this many bytes for each image.
   */
  private static int[] binaryImageSizes = {
      118, 152, 125, 129, 118, 122, 130, 118, 118, 157,
      166, 152, 171, 164, 162, 164, 133, 177, 147, 164,
      167, 158, 182, 152, 171, 159, 163, 170, 182, 182,
      188, 176, 187, 188, 186, 189, 184, 178, 192, 195,
      154, 153, 164, 163, 167, 164, 167, 165, 170, 170,
      170, 167, 167, 166, 175, 179, 182, 182, 175, 179,
      185, 185, 167, 167, 176, 176, 170, 170, 176, 176,
      166, 178, 176, 176, 167, 178, 188, 188, 185, 182,
      182, 181, 186, 183, 187, 188, 183, 191, 191, 190,
      185, 192, 194, 195, 208, 199, 191, 191, 208, 196,
      215, 211, 185, 182, 187, 186, 182, 179, 188, 185,
      178, 182, 181, 180, 168, 179, 182, 183, 184, 184,
      185, 185, 184, 184, 182, 188, 172, 179, 177, 185,
      175}; //图片数据长度

  //画布尺寸与边距
  public int canvasWidth = this.getWidth();
  public int canvasHeight = this.getHeight();
  /**
   * Centres the 128-pixel area. A 176 by 208 canvas gives marginX 24 and marginY 40; a canvas
   * narrower than 128 gives a negative margin.
   */
  public int marginX = (canvasWidth - 128) / 2;
  public int marginY = (canvasHeight - 128) / 2;

  //构造函数
  /**
   * GameCanvas
   *
   * @param midlet MIDPHydlide
   */
  public GameCanvas(MIDPHydlide midlet) {
    // Kept so the settings alert can be shown through Display.getDisplay.
    GameCanvas.midlet = midlet;
    // Cached for the full-screen black and white fills in paint.
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    // Centers the 120-pixel game area in the 128 by 128 area that paint translates by the margins.
    offsetX = (128 - 120) / 2;
    offsetY = (128 - 120) / 2;
    // Loads the art and builds the player and enemies before any state can paint them.
    initResources();
  }

  //声音播放
  public void playSound(byte[] data, boolean enabled) {
    // Plays only with data, when the caller passes enabled and when nothing else is playing. A
    // call made while a sound plays is dropped, not queued.
    if (data != null && !soundPlaying && enabled) {
      try {
        music = new Sound(data, Sound.FORMAT_TONE);
        music.play(0);
        soundPlaying = true;
      }
      catch (Exception ex) {
        // Any failure while creating or starting the tone clears the sound state, so a later call
        // can try again.
        if (music != null) {
          music.stop();
        }
        soundPlaying = false;
        music = null;
      }
    }
  }

  //停止声音
  public void stopSound() {
    // Clearing soundPlaying lets the next playSound start.
    if (soundPlaying && music != null) {
      music.stop();
      soundPlaying = false;
      music = null;
    }
  }

  //初始化资源
  public void initResources() {
    // A missing picture leaves its slot null, because the IOException is swallowed and startup
    // goes on.
    try {
      images[0] = Image.createImage("/lg.png");
      images[3] = Image.createImage("/lg1.png");
      images[1] = Image.createImage("/p1.png");
      images[2] = Image.createImage("/o1.png");

    } catch (IOException ex) {
    }
    // Room rendering in state 15 and the ending both draw into this buffer through bufferGraphics.
    stageBuffer = Image.createImage(120, 88);
    bufferGraphics = stageBuffer.getGraphics();
    // Starts below 10, so the dialog opens in its asking phase.
    loadPhase = 1;

    // The snapshot enemies must exist before readGameRecords or saveSnapshot writes into their
    // fields.
    for (byte idx = 0; idx < 4; idx++) {
      enemySnapshot[idx] = new Monster();
    }
    initPlayer();
    resetKeyStates();
  }

  //初始化主角
  public void initPlayer() {
    GameCanvas.targetIndex = -1;
    // The new game starts in room (0,2) at pixel 56,40, with strength 20 of 20, attack 3 and
    // defense 6.
    player = new Hero();
    player.direction = 1;
    player.animMode = 3;
    player.kind = 83;
    player.roomX = 0;
    player.roomY = 2;
    player.posX = 56;
    player.posY = 40;
    player.maxStrength = 20;
    player.strength = 20;
    player.attack = 3;
    player.defense = 6;
    player.threshold = 2;
    player.advanceAnimation();
    // The main menu sets this to 1 when a game actually starts or continues.
    player.spawnType = 0;
    enemies = new Monster[4];

    // Each enemy respawns relative to the hero's room and position, with room code 0.
    for (byte idx = 0; idx < 4; idx++) {
      enemies[idx] = new Monster();
      enemies[idx].respawn(player.roomX, player.roomY, player.posX,
                           player.posY, (byte) 0);
    }
  }

  //重置按键状态
  public void resetKeyStates() {
    // Arms every latch, so the next press of any key is accepted.
    for (byte idx = 0; idx < keyStates.length; idx++) {
      keyStates[idx] = true;
    }
    // One-shot presses start cleared, so a press made before the reset has no effect after it.
    keyStates[0] = false;
    keyStates[12] = false;
    keyStates[13] = false;
    pendingKey = 5;
  }

  //更新
  public void update() {
    // This check is outside the else-if chain. When the intro sets state 0, the chain below turns
    // it into 5 in the same call.
    if (state < -1) {
      updateIntro(); //开场画面
    }
    if (state == -1) {
      updateMenu(); //主菜单
    }
    else if (state == 0) {
      state = 5;
    }
    else if (state == 5) {
      loadTitleImages(); //标题画面
    }
    else if (state == 10) {
      updateGameplay();
    }
    else if (state == 20) {
      updateMenu(); //游戏中的菜单
    }
    else if (state == 30) {
      updateGameOver(); //游戏结束
    }
    else if (state == 40) {
      updateStory(); //故事情节
    }
    else if (state == 49) {
      state = 50;
    }
    else if (state == 50) {
      loadBinaryImages();
    }
    else if (state == 60) {
      updateSaveDialog(); //保存或读取对话框
    }

    // A one-shot press lives for exactly one update, so at most one update acts on it.
    keyStates[0] = false;
    keyStates[12] = false;
    keyStates[13] = false;
  }

  //开场画面
  public void updateIntro() {
    // Runs about 75 updates and ends early on any key. paint shows the logo while progress is
    // below 35 and the credits until 75.
    if (progress < 75 && !keyStates[0]) {
      progress++;
    }
    else {
      progress = 0;
      state = 0;
    }
    // Drops any direction pressed during the intro.
    pendingKey = 5;
  }

  //更新菜单
  public void updateMenu() {
    if (menuLevel == 0) {

      // Moving the cursor away from help resets the page, so reopening help starts at page 0.
      if (menuCursor != 2) {
        pageIndex = 0;
      }
      if (menuCursor != 4) {
        optionIndex = 0;
      }

      // Up (0) and down (1) move the cursor first; skipping and wrapping follow.
      if (pendingKey == 0) {
        menuCursor--;
      }
      else if (pendingKey == 1) {
        menuCursor++;
      }

      if (state == -1) {
        // Without a save, cursor 1 (continue) is skipped in the direction of travel: up lands on 0
        // and down on 2.
        if (!hasSave && (menuCursor == 1)) {
          if (pendingKey == 0) {
            menuCursor = 0;
          }
          else if (pendingKey == 1) {
            menuCursor = 2;
          }
        }
        if (menuCursor < 0) {
          menuCursor = 4;
        }
        else if (menuCursor > 4) {
          menuCursor = 0;
        }
        if (keyStates[12]) {
          // New game: the hero built by initPlayer enters through a room redraw that takes timer
          // 2.
          if (menuCursor == 0) {
            resetKeyStates();
            player.spawnType = 1;
            state = 15;
            timer = 2;
            targetIndex = -1;
          }
          else if (menuCursor == 1) {
            // Continue: restoreSnapshot copies the snapshot into the player and enemies. It sets
            // timer to 3, which is then overridden here to 2.
            player.spawnType = 1;
            resetKeyStates();
            restoreSnapshot();
            state = 15;
            timer = 2;
            targetIndex = -1;
          }
          else if (menuCursor == 2 || menuCursor == 3) {
            // Help and settings open the second level; the same cursor value decides which one
            // paint shows.
            menuLevel = 1;
          }
          else if (menuCursor == 4) {
            state = 100;
          }
        }
      }
      else if (state == 20) {
        // The in-game list has only four items, so cursor 1 is always skipped here, with or
        // without a save.
        if (menuCursor == 1) {
          if (pendingKey == 0) {
            menuCursor = 0;
          }
          else if (pendingKey == 1) {
            menuCursor = 2;
          }
        }
        if (menuCursor < 0) {
          menuCursor = 4;
        }
        else if (menuCursor > 4) {
          menuCursor = 0;
        }
        if (keyStates[12]) {
          if (menuCursor == 0) {
            // Continue returns to the state the menu was opened from and stores the settings,
            // which the submenus may have changed.
            state = returnState;
            resetKeyStates();
            writeSettings();
          }
          else if (menuCursor == 2 || menuCursor == 3) {
            menuLevel = 1;
          }
          else if (menuCursor == 4) {
            // Going back to the main menu discards the running game by rebuilding the player. The
            // cursor is set to continue when a save exists.
            state = -1;
            initPlayer();
            if (hasSave) {
              menuCursor = 1;
            }
            else {
              menuCursor = 0;
            }
          }
        }
      }
    }
    else if (menuLevel == 1) {
      // cursorRow moves on every press and pageIndex only in help. Each wraps in its own range: 0
      // to 1 and 0 to 9.
      if (pendingKey == 0) {
        cursorRow--;
        if (menuCursor == 4) {
          optionIndex--;
        }
        if (menuCursor == 2) {
          pageIndex--;
        }
      }
      else if (pendingKey == 1) {
        cursorRow++;
        if (menuCursor == 4) {
          optionIndex++;
        }
        if (menuCursor == 2) {
          pageIndex++;
        }
      }
      if (cursorRow < 0) {
        cursorRow = 1;
      }
      else if (cursorRow > 1) {
        cursorRow = 0;
      }
      if (optionIndex < 0) {
        optionIndex = 2;
      }
      else if (optionIndex > 2) {
        optionIndex = 0;
      }
      if (pageIndex < 0) {
        pageIndex = 9;
      }
      else if (pageIndex > 9) {
        pageIndex = 0;
      }
      // Select opens the on/off choice from settings and does nothing in help.
      if (keyStates[12]) {
        if (menuCursor != 2) {
          menuLevel = 2;
        }
      }
      // Back returns to the top list and resets the settings row to 0.
      if (keyStates[13]) {
        cursorRow = 0;
        menuLevel = 0;
      }
    }
    else if (menuLevel == 2) {
      // Only the settings entry reaches this level. Up and down toggle between 0 (on) and 1 (off).
      if (menuCursor == 3) {
        if (pendingKey == 0) {
          confirmChoice--;
        }
        else if (pendingKey == 1) {
          confirmChoice++;
        }
        if (confirmChoice < 0) {
          confirmChoice = 1;
        }
        else if (confirmChoice > 1) {
          confirmChoice = 0;
        }
      }
      // Confirm writes the choice into options: row 0 sets options[1] and row 1 sets options[0].
      // It then shows a 2-second alert, returns to the settings rows and saves the settings at
      // once.
      if (keyStates[12]) {
        if (menuCursor == 3) {
          Alert alert;
          if (confirmChoice == 0) {
            if (cursorRow == 0) {
              options[1] = true;
            }
            else if (cursorRow == 1) {
              options[0] = true;
            }
            alert = new Alert(null, "有效", null, AlertType.INFO);
          }
          else {
            if (cursorRow == 0) {
              options[1] = false;
            }
            else if (cursorRow == 1) {
              options[0] = false;
            }
            alert = new Alert(null, "无效", null, AlertType.INFO);
          }
          alert.setTimeout(2000);
          // The display switches to the alert and returns to this canvas when the alert times out.
          Display.getDisplay(midlet).setCurrent(alert, this);
          menuLevel = 1;
          confirmChoice = 0;
          writeSettings();
        }
      }
      if (keyStates[13]) {
        confirmChoice = 0;
        menuLevel = 1;
        if (menuCursor == 2) {
          scrollFrame = 0;
        }
      }
    }
    // Menus act once per press, because the direction is dropped after every update.
    pendingKey = 5;
  }

  //读取设置
  public void readSettings() {
    RecordStore store = null;
    int recordCount = -1;

    String[] values = new String[3];

    try {
      // With false, a missing store is not created. Opening it then throws, so recordCount stays
      // -1 and the current settings are kept.
      store = RecordStore.openRecordStore("Sys", false);
      recordCount = store.getNumRecords();
    }
    catch (RecordStoreException ex) {
    }
    if (recordCount == -1)return;

    // Records 1 to 3 hold music, vibration and the difficulty index as decimal strings. Record ids
    // start at 1, hence idx + 1.
    if (recordCount != 0) {
      try {
        for (short idx = 0; idx < store.getNumRecords(); idx++) {
          byte[] record = store.getRecord(idx + 1);
          values[idx] = new String(record);
        }
      }
      catch (RecordStoreException ex) {
      }
    }
    try {
      store.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }

    // In an empty store the values stay null, and parseShort reads null as 0: music off, vibration
    // off, difficulty 0.
    if (parseShort(values[0]) == 0) {
      options[0] = false;
    }
    else {
      options[0] = true;
    }
    if (parseShort(values[1]) == 0) {
      options[1] = false;
    }
    else {
      options[1] = true;
    }
    // Turns the saved index back into a difficulty: "2" gives 100 and "3" gives 150.
    difficulty = parseShort(values[2]) * 50;
  }

  //读取游戏进度
  public void readGameRecords() {
    RecordStore store = null;
    int recordCount = -1;

    String[] values = new String[150];
    try {
      // As in readSettings, a missing store is not created here.
      store = RecordStore.openRecordStore("Hydlide", false);
      recordCount = store.getNumRecords();
    }
    catch (RecordStoreException ex) {
    }

    // With no store yet, the snapshot is filled from the fresh player, so a later restore finds
    // valid data. hasSave stays false.
    if (recordCount == -1) {
      saveSnapshot();
      return;
    }

    if (recordCount != 0) {
      try {
        for (short idx = 0; idx < store.getNumRecords(); idx++) {
          byte[] record = store.getRecord(idx + 1);
          values[idx] = new String(record);
        }
        // Set only after every record was read without a RecordStoreException.
        hasSave = true;
      }
      catch (RecordStoreException ex) {
        hasSave = false;
      }
    }

    try {
      store.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }

    // Layout by zero-based index: 0 to 21 player numbers, 22 to 32 player booleans and 33 to 45
    // the 13 flags. Four enemies of 26 values follow from 46, the last ending at 46 + 3 * 26 + 25
    // = 149, so all 150 slots are used.
    playerSnapshot.posX = parseShort(values[0]);
    playerSnapshot.posY = parseShort(values[1]);
    playerSnapshot.direction = (byte) parseShort(values[2]);
    playerSnapshot.moveSpeed = parseShort(values[3]);
    playerSnapshot.deathTimer = parseShort(values[4]);
    playerSnapshot.animMode = (byte) parseShort(values[5]);
    playerSnapshot.frame = parseShort(values[6]);
    playerSnapshot.animToggle = parseShort(values[7]);
    playerSnapshot.stepCount = parseShort(values[8]);
    playerSnapshot.maxStrength = parseShort(values[9]);
    playerSnapshot.strength = parseShort(values[10]);
    playerSnapshot.attack = parseShort(values[11]);
    playerSnapshot.defense = parseShort(values[12]);
    playerSnapshot.lastDirection = parseShort(values[13]);
    playerSnapshot.kind = parseShort(values[14]);
    playerSnapshot.roomX = parseShort(values[15]);
    playerSnapshot.roomY = parseShort(values[16]);
    playerSnapshot.progress = parseShort(values[17]);
    playerSnapshot.threshold = parseShort(values[18]);
    playerSnapshot.killStreak = (byte) parseShort(values[19]);
    playerSnapshot.lanternKills = (byte) parseShort(values[20]);
    playerSnapshot.tickCounter = parseShort(values[21]);
    // Booleans are stored as "1" or "0", and any value that parses to a non-zero number reads as
    // true.
    if (parseShort(values[22]) == 0) {
      playerSnapshot.dying = false;
    }
    else {
      playerSnapshot.dying = true;
    }
    if (parseShort(values[23]) == 0) {
      playerSnapshot.active = false;
    }
    else {
      playerSnapshot.active = true;
    }
    if (parseShort(values[24]) == 0) {
      playerSnapshot.hasKey = false;
    }
    else {
      playerSnapshot.hasKey = true;
    }
    if (parseShort(values[25]) == 0) {
      playerSnapshot.guardianBeaten = false;
    }
    else {
      playerSnapshot.guardianBeaten = true;
    }
    if (parseShort(values[26]) == 0) {
      playerSnapshot.hasShield = false;
    }
    else {
      playerSnapshot.hasShield = true;
    }
    if (parseShort(values[27]) == 0) {
      playerSnapshot.doorOpened = false;
    }
    else {
      playerSnapshot.doorOpened = true;
    }
    if (parseShort(values[28]) == 0) {
      playerSnapshot.swapped = false;
    }
    else {
      playerSnapshot.swapped = true;
    }
    if (parseShort(values[29]) == 0) {
      playerSnapshot.hasLantern = false;
    }
    else {
      playerSnapshot.hasLantern = true;
    }
    if (parseShort(values[30]) == 0) {
      playerSnapshot.hasBow = false;
    }
    else {
      playerSnapshot.hasBow = true;
    }
    if (parseShort(values[31]) == 0) {
      playerSnapshot.warped = false;
    }
    else {
      playerSnapshot.warped = true;
    }
    if (parseShort(values[32]) == 0) {
      playerSnapshot.hasMap = false;
    }
    else {
      playerSnapshot.hasMap = true;
    }

    for (short idx = 0; idx < 13; idx++) {
      if (parseShort(values[33 + idx]) == 0) {
        playerSnapshot.flags[idx] = false;
      }
      else {
        playerSnapshot.flags[idx] = true;
      }
    }

    for (short idx = 0; idx < 4; idx++) {
      // Enemy idx starts at 46 + idx * 26, so enemy 2 occupies slots 98 to 123.
      int base = 46 + idx * 26;

      enemySnapshot[idx].posX = parseShort(values[base]);
      enemySnapshot[idx].posY = parseShort(values[base + 1]);
      enemySnapshot[idx].direction = (byte) parseShort(values[base + 2]);
      enemySnapshot[idx].moveSpeed = parseShort(values[base + 3]);
      enemySnapshot[idx].deathTimer = parseShort(values[base + 4]);
      enemySnapshot[idx].animMode = (byte) parseShort(values[base + 5]);
      enemySnapshot[idx].frame = parseShort(values[base + 6]);
      enemySnapshot[idx].animToggle = parseShort(values[base + 7]);
      enemySnapshot[idx].stepCount = parseShort(values[base + 8]);
      enemySnapshot[idx].maxStrength = parseShort(values[base + 9]);
      enemySnapshot[idx].strength = parseShort(values[base + 10]);
      enemySnapshot[idx].attack = parseShort(values[base + 11]);
      enemySnapshot[idx].defense = parseShort(values[base + 12]);
      enemySnapshot[idx].lastDirection = parseShort(values[base + 13]);
      enemySnapshot[idx].kind = parseShort(values[base + 14]);
      enemySnapshot[idx].roomX = parseShort(values[base + 15]);
      enemySnapshot[idx].roomY = parseShort(values[base + 16]);
      enemySnapshot[idx].turnOdds = parseShort(values[base + 17]);
      enemySnapshot[idx].tick = parseShort(values[base + 18]);
      enemySnapshot[idx].period = parseShort(values[base + 19]);
      enemySnapshot[idx].lastX = parseShort(values[base + 20]);
      enemySnapshot[idx].lastY = parseShort(values[base + 21]);
      enemySnapshot[idx].stuckCount = parseShort(values[base + 22]);
      enemySnapshot[idx].experience = parseShort(values[base + 23]);
      if (parseShort(values[base + 24]) == 0) {
        enemySnapshot[idx].dying = false;
      }
      else {
        enemySnapshot[idx].dying = true;
      }
      if (parseShort(values[base + 25]) == 0) {
        enemySnapshot[idx].active = false;
      }
      else {
        enemySnapshot[idx].active = true;
      }
    }
  }

  //解析数字,非数字返回0
  public short parseShort(String text) {
    // Accepts plain decimal digits only: null, an empty string or any non-digit character gives 0.
    // "42" builds 4 and then 42. Values above 32767 wrap because of the short cast.
    if (text == null)return 0;
    short result = 0;
    int pos = 0;
    int length = text.length();
    if (length > 0) {
      for (; pos < length; pos++) {
        int digit = Character.digit(text.charAt(pos), 10);
        if (digit < 0)return 0;
        result = (short) (result * 10 + digit);
      }
      return result;
    }
    return 0;
  }

  //写设置
  public void writeSettings() {
    RecordStore store = null;
    int recordCount = -1;

    String[] values = new String[3];
    // Music and vibration are stored as "1" or "0", in that order.
    if (options[0]) {
      values[0] = "1";
    }
    else {
      values[0] = "0";
    }
    if (options[1]) {
      values[1] = "1";
    }
    else {
      values[1] = "0";
    }
    // Difficulty is stored as an index: 0, 50 and 100 become "0", "1" and "2". Any other value
    // becomes "3", which readSettings turns into 150.
    if (difficulty == 0) {
      values[2] = "0";
    }
    else if (difficulty == 50) {
      values[2] = "1";
    }
    else if (difficulty == 100) {
      values[2] = "2";
    }
    else {
      values[2] = "3";
    }

    try {
      // With true, the store is created on the first write.
      store = RecordStore.openRecordStore("Sys", true);
      recordCount = store.getNumRecords();
    }
    catch (RecordStoreException ex) {
    }
    if (recordCount == -1)return;

    // A new store gets the three records appended in order, so they take ids 1 to 3.
    if (recordCount == 0) {
      try {
        for (short idx = 0; idx < values.length; idx++) {
          byte[] bytes = values[idx].getBytes();
          store.addRecord(bytes, 0, bytes.length);
        }
      }
      catch (RecordStoreException ex) {
      }
    }
    else {
      try {
        for (short idx = 0; idx < values.length; idx++) {
          byte[] bytes = values[idx].getBytes();
          // Records missing after an earlier partial write are appended, taking the next ids.
          if (idx < recordCount) {
            store.setRecord(idx + 1, bytes, 0, bytes.length);
          }
          else {
            store.addRecord(bytes, 0, bytes.length);
          }
        }
      }
      catch (RecordStoreException ex) {
      }
    }
    try {
      store.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }
  }

  //更新游戏性
  public void updateGameplay() {
    short target = -1;
    int i = 0;
    // Select opens the in-game menu. returnState 15 makes continue redraw the room before play
    // resumes.
    if (keyStates[12]) {
      menuCursor = 0;
      returnState = 15;
      state = 20;
      resetKeyStates();
      return;
    }
    // A play tick runs only once timer has counted down to 0.
    if (timer <= 0) {
      // The room before step is kept, so a room change made by step can be detected below.
      lastRoomX = player.roomX;
      lastRoomY = player.roomY;

      player.step(pendingKey);

      // strength drops with damage and maxStrength is its maximum. With flags[5] set the player is
      // refilled once. Otherwise dying turns true, which starts the deathTimer countdown below that
      // ends in game over.
      if (!player.dying && player.strength <= 0) {
        if (player.flags[5]) {
          player.flags[5] = false;
          player.strength = player.maxStrength;
          state = 15;
          return;
        }
        else {
          player.deathTimer = 40;
          player.dying = true;
        }
      }

      // Normal play runs only while dying is false. While it is true, deathTimer counts down once
      // per tick instead.
      if (!player.dying) {
        // i is a room code passed only to enemy 0's spawning and movement. It is 1 in room (0,6)
        // without hasKey, 2 in room (1,1) before guardianBeaten, and 3 in room (1,5).
        if (player.roomX == 0 && player.roomY == 6) {
          if (!player.hasKey) {
            i = 1;
          }
        }
        else if (player.roomX == 1 && player.roomY == 1) {
          if (!player.guardianBeaten) {
            i = 2;
          }
        }
        else if (player.roomX == 1 && player.roomY == 5) {
          i = 3;
        }

        // Hits are checked only if step kept the player in the same room. After a room change the
        // enemies have not yet been placed in the new room.
        if (lastRoomX == player.roomX && lastRoomY == player.roomY) {
          target = player.checkCollision(enemies[0].posX, enemies[0].posY,
                                         enemies[1].posX, enemies[1].posY,
                                         enemies[2].posX, enemies[2].posY,
                                         enemies[3].posX, enemies[3].posY,
                                         pendingKey);
        }

        // A hit shows that enemy in the status panel and starts a 10-tick cooldown.
        if (target != -1) {
          GameCanvas.targetIndex = target;
          GameCanvas.attackCooldown = 10;
          // Kind 54 takes damage only with flags[4], and kind 128 only with hasMap; every other
          // kind always does. Attack 3 against defense 6 still removes 1.
          if (enemies[target].kind == 54) {
            if (player.flags[4]) {
              enemies[target].strength -=
                  calcDamage(player.attack, enemies[target].defense);
            }
          }
          else if (enemies[target].kind == 128) {
            if (player.hasMap) {
              enemies[target].strength -=
                  calcDamage(player.attack, enemies[target].defense);
            }
          }
          else {

            enemies[target].strength -=
                calcDamage(player.attack, enemies[target].defense);
          }

          // A kill runs the rule for its kind, then adds experience and respawns the same slot.
          if (enemies[target].strength <= 0) {
            // Kind 102 counts kills in the rooms with roomX 2 or 3 and roomY 4. The fifth
            // kill grants hasShield and forces one redraw.
            if (enemies[target].kind == 102) {
              if (player.roomX == 2 || player.roomX == 3) {
                if (player.roomY == 4) {
                  if (!player.hasShield) {
                    player.killStreak++;
                  }
                  if (player.killStreak >= 5) {
                    if (!player.hasShield) {
                      state = 15;
                    }
                    player.hasShield = true;
                  }
                }
              }
            }
            else if (enemies[target].kind == 86) {
              if (!player.flags[1]) {
                // Kind 86: if Actor.randomBelow(0x14) returns 0, flags[1] is set once and defense
                // rises by 3 when swapped or by 6 otherwise.
                if (Actor.randomBelow(0x14) == 0) {
                  state = 15;
                  player.flags[1] = true;
                  if (player.swapped) {
                    player.defense += 3;
                  }
                  else {
                    player.defense += 6;
                  }
                }
              }
              player.killStreak = 0;
            }
            else if (enemies[target].kind == 54) {
              // Kind 54 gives hasKey and clears i, so for the rest of this tick enemy 0 gets room
              // code 0.
              player.hasKey = true;
              player.killStreak = 0;
              i = 0;
              state = 15;
            }
            else if (enemies[target].kind == 128) {
              // Kind 128 starts the ending at timer 621. It copies the music setting into
              // options[2] first, because paint forces options[0] off during the ending.
              timer = 621;
              options[2] = options[0];
              state = 40;
            }
            else if (enemies[target].kind == 126) {
              // Kind 126 grants hasBow only on the first defeat; later defeats leave killStreak as
              // it is.
              if (!player.guardianBeaten) {
                player.guardianBeaten = true;
                player.killStreak = 0;
                player.hasBow = true;
                i = 0;
                state = 15;
              }
            }
            else if (enemies[target].kind == 94) {
              // Kind 94 counts kills until the third, which grants hasLantern with a single
              // redraw.
              if (!player.hasLantern) {
                player.lanternKills++;
              }
              if (player.lanternKills >= 3) {
                if (!player.hasLantern) {
                  state = 15;
                }
                player.hasLantern = true;
              }
            }
            else {
              player.killStreak = 0;
            }
            // Experience is read before respawn reuses the same enemy object.
            player.addExperience(enemies[target].experience);
            enemies[target].respawn(player.roomX, player.roomY,
                                    player.posX,
                                    player.posY, (byte) 0);

            GameCanvas.targetIndex = -1;
            GameCanvas.attackCooldown = 0;
          }
        }
        else {
          // With no hit this tick, the panel keeps the last target until attackCooldown has
          // counted down from 10.
          if (attackCooldown <= 0) {
            GameCanvas.targetIndex = -1;
          }
          else {
            attackCooldown--;
          }
        }
        // triggerEvents receives the action key and all four enemy positions. A true result asks
        // for a room redraw.
        if (player.triggerEvents(actionPressed,
                                 enemies[0].posX, enemies[0].posY,
                                 enemies[1].posX, enemies[1].posY,
                                 enemies[2].posX, enemies[2].posY,
                                 enemies[3].posX, enemies[3].posY)) {
          state = 15;
          attackCooldown = 0;
        }
        // Set before the room-change check. A redraw caused only by a room change keeps timer at
        // 0, so paint finishes it in one frame.
        if (state == 15) {
          timer = 2;
        }
        // The action key is spent once per tick, whether or not triggerEvents used it.
        actionPressed = false;
        if (lastRoomX != player.roomX || lastRoomY != player.roomY) {
          // Enemy 0 picks its spawn with room code i and the others with code 0. Each sees the
          // positions already chosen for the slots before it, because the fields are read at every
          // call.
          enemies[0].chooseSpawn(player.roomX, player.roomY, (byte) i,
                                 enemies[0].posX,
                                 enemies[0].posY, enemies[1].posX,
                                 enemies[1].posY,
                                 enemies[2].posX, enemies[2].posY,
                                 enemies[3].posX,
                                 enemies[3].posY,
                                 0, player.posX, player.posY);
          for (byte idx = 1; idx < 4; idx++) {
            enemies[idx].chooseSpawn(player.roomX, player.roomY,
                                     (byte) 0, enemies[0].posX, enemies[0].posY,
                                     enemies[1].posX, enemies[1].posY,
                                     enemies[2].posX,
                                     enemies[2].posY, enemies[3].posX,
                                     enemies[3].posY,
                                     idx, player.posX, player.posY);
          }
          targetIndex = -1;
          attackCooldown = 0;
          state = 15;
          // difficulty stays at 200 until paint ends this redraw and puts back previousDifficulty.
          previousDifficulty = difficulty;
          difficulty = 200;
          return;
        }
        // Enemies act only on ticks in which the player stayed in the room.
        updateEnemies( (byte) i);
      }
      else {
        // Dying lasts 40 deathTimer ticks, followed by 50 ticks of game over.
        if (player.deathTimer <= 0) {
          timer = 50;
          state = 30;
        }
        else {
          player.deathTimer--;
        }
      }
    }
    else {
      timer--;
      if (timer < 0) {
        timer = 10;
      }
    }
  }

  //更新敌人
  public void updateEnemies(byte moveDir) {
    short target = -1;
    boolean hit;
    int hitIndex = -1;

    // Each enemy first moves, with updateMovement reporting hit, then tries a step against the
    // player and the other three. The others are passed with the enemy's own slot swapped out of
    // the argument list.
    for (byte index = 0; index < 4; index++) {
      if (index == 0) {
        hit = enemies[0].updateMovement(player.roomX, player.roomY,
                                      player.posX, player.posY, moveDir);
        target = enemies[0].tryStep(player.posX, player.posY,
                                    enemies[1].posX, enemies[1].posY,
                                    enemies[2].posX, enemies[2].posY,
                                    enemies[3].posX, enemies[3].posY);
      }
      else {
        hit = enemies[index].updateMovement(player.roomX, player.roomY,
                                          player.posX, player.posY,
                                          (byte) 0);
        if (index == 1) {
          target = enemies[1].tryStep(player.posX, player.posY,
                                      enemies[0].posX, enemies[0].posY,
                                      enemies[2].posX, enemies[2].posY,
                                      enemies[3].posX, enemies[3].posY);
        }
        else if (index == 2) {
          target = enemies[2].tryStep(player.posX, player.posY,
                                      enemies[1].posX, enemies[1].posY,
                                      enemies[0].posX, enemies[0].posY,
                                      enemies[3].posX, enemies[3].posY);
        }
        else if (index == 3) {
          target = enemies[3].tryStep(player.posX, player.posY,
                                      enemies[1].posX, enemies[1].posY,
                                      enemies[2].posX, enemies[2].posY,
                                      enemies[0].posX, enemies[0].posY);
        }
      }
      // hitIndex keeps the latest enemy that reported hit. If that enemy is the one shown in the
      // panel, the panel is cleared.
      if (hit) {
        hitIndex = index;
      }

      if (hitIndex == GameCanvas.targetIndex && hit) {
        GameCanvas.targetIndex = -1;
        GameCanvas.attackCooldown = 0;
      }

      // A tryStep result above 0 turns the enemy around: 0 and 1 swap, 2 becomes 3, and any other
      // direction becomes 2. 0 means it struck the player, and -1 means nothing happened.
      if (target > 0) {
        if (enemies[index].direction == 0) {
          enemies[index].direction = 1;
        }
        else if (enemies[index].direction == 1) {
          enemies[index].direction = 0;
        }
        else if (enemies[index].direction == 2) {
          enemies[index].direction = 3;
        }
        else {
          enemies[index].direction = 2;
        }
        target = -1;
      }
      else if (target == 0) {
        // The enemy's attack meets the player's defense, so 8 against 6 takes 2 from
        // player.strength. The attacker becomes the enemy shown in the status bar.
        player.strength -= calcDamage(enemies[index].attack, player.defense);
        GameCanvas.targetIndex = index;
        GameCanvas.attackCooldown = 10;
        target = -1;
      }
    }

    // A second pass after all moves respawns any enemy outside 0 to 112 by 0 to 80, the range
    // paint requires before it draws a sprite. Enemy 0 keeps the room code moveDir.
    for (byte index = 0; index < 4; index++) {
      if (enemies[index].posX > 112 || enemies[index].posX < 0 ||
          enemies[index].posY > 80 || enemies[index].posY < 0) {
        if (index == GameCanvas.targetIndex) {

          GameCanvas.targetIndex = -1;
          GameCanvas.attackCooldown = 0;
        }
        if (index == 0) {
          enemies[0].respawn(player.roomX, player.roomY, player.posX,
                             player.posY, moveDir);
        }
        else {
          enemies[index].respawn(player.roomX, player.roomY, player.posX,
                                 player.posY, (byte) 0);
        }
      }
    }
  }

  /**
   * 计算损伤
   *
   * @param attack short 攻击
   * @param defense short 防御
   * @return short
   */
  public short calcDamage(short attack, short defense) {
    // Damage is attack minus defense with a floor of 1: 10 against 4 gives 6. Player and enemy
    // hits both use this, so the vibration on options[1] fires on either.
    short damage = 1;

    if (options[1]) {
      try {
        // A RuntimeException from the vibrator is ignored, so the damage is still returned.
        DeviceControl.startVibra(100, 100);
      }
      catch (RuntimeException ex) {
      }
    }
    if (attack > defense) {
      damage = (short)(attack - defense);
    }
    return damage;
  }

  /**
   * 绘制主图像
   *
   * @param graphics Graphics 画布
   */
  public synchronized void paint(Graphics graphics) {
    // Everything below draws in the 128 by 128 area, and the translation is undone before
    // returning.
    graphics.translate(marginX, marginY);

    if (state < -1) { //开场画面
      // progress below 35 shows the logo and 35 to 74 the credits. Both screens ask for any key.
      if (progress < 35) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(images[0], 0, 0, 20);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 0, 0);
        graphics.drawString("按任意键进入", 10, 110, 20);
      }
      else if (progress < 75) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0, 0, 0);
        graphics.fillRect(10, 36, 3, 3);
        graphics.fillRect(10, 82, 3, 3);
        graphics.fillRect(10, 65, 3, 3);
        graphics.drawString("(C) 1984.2001", 20, 33, 20);
        graphics.drawString(" Sample Soft Inc.", 20, 48, 20);
        graphics.drawString("(C) Example Studio", 20, 63, 20);
        graphics.drawString("示例工作室", 20, 78, 20);
        graphics.setColor(255, 0, 0);
        graphics.drawString("按任意键进入", 10, 110, 20);
      }
    }
    else if (state == -1 || state == 20) { //菜单
      // The menu texts are reloaded on every frame from menuLevel, state and menuCursor.
      loadMenuText(); //菜单
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(251, 231, 143);
      graphics.fillRect(0, 0, 128, 128);
      // Tiles images[6] every 24 by 9 pixels across the whole area.
      for (int i = 0; i <= 128; i += 24) {
        for (int row = 0; row <= 128; row += 9) {
          graphics.drawImage(images[6], i, row, 20);
        }
      }
      graphics.setColor(0, 0, 255);
      if (menuLevel == 0) {
        if (state != 20) {
          // A bar image goes behind each main-menu item, 18 pixels apart: five bars with a save
          // and four without.
          if (hasSave) {
            for (int i = 0; i < 5; i++) {
              graphics.drawImage(images[5], 27, 6 + 18 * i + 5, 0);
            }
          }
          else {
            for (int i = 0; i < 4; i++) {
              graphics.drawImage(images[5], 27, 6 + 18 * i + 5, 0);
            }
          }
        }
        graphics.setColor(0, 0, 0);
        // Items are drawn yellow and the one at menuCursor white. Without a save, item 1 is
        // skipped on the main menu and the later items move up one row, so item 2 sits in row 1.
        for (int i = 0; i < 6; i++) { //菜单栏
          if (state == -1 && !hasSave && i == 1) {
            i = 2;
          }
          if (i == menuCursor) {
            graphics.setColor(255, 255, 255);
          }
          else {
            graphics.setColor(247, 201, 0);
          }

          if (state == -1 && !hasSave && i > 0) {
            graphics.setColor(247, 201, 0);
            graphics.drawString(menuText[i], 35, 9 + 18 * (i - 1) + 5, 0);
            graphics.setColor(247, 201, 0);
            graphics.drawString(menuText[0], 35, 14, 0);

            if (menuCursor == 0) {
              graphics.setColor(255, 255, 255);
              graphics.drawString(menuText[0], 35, 14, 0);
            }
            graphics.setColor(255, 255, 255);
            if (state != 20) {
              if (menuCursor > 0) {
                graphics.drawString(menuText[menuCursor], 35,
                                    9 + 18 * (menuCursor - 1) + 5, 0);
              }
            }
          }
          else {
            // The in-game list draws its four labels from menuText[row] and highlights
            // menuText[menuCursor - 1], which matches cursor 1 being skipped there.
            if (state == 20) {
              if (i > 0 && i != 5) {
                for (int row = 0; row < 4; row++) {
                  graphics.drawImage(images[5], 27, 6 + 18 * row + 5, 0);
                  graphics.setColor(247, 201, 0);
                  graphics.drawString(menuText[row], 35, 9 + 18 * row + 5, 0);
                  if (menuCursor > 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(menuText[menuCursor - 1], 35,
                                        9 + 18 * (menuCursor - 1) + 5, 0);
                  }
                  if (menuCursor == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(menuText[0], 35, 14, 0);
                  }
                }
                continue;
              }
            }
            // With a save, item i sits in row i.
            if (hasSave) {
              graphics.setColor(247, 201, 0);
              graphics.drawString(menuText[i], 35, 9 + 18 * i + 5, 0);
              graphics.setColor(255, 255, 255);
              if (state != 20) {
                graphics.drawString(menuText[menuCursor], 35,
                                    9 + 18 * menuCursor + 5, 0);
              }
            }
          }
        }
      }
      else if (menuLevel == 1) {
        // Second-level frame: white edge, grey border and a light green panel.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(127, 127, 127);
        graphics.fillRect(4, 4, 120, 120);
        graphics.setColor(203, 235, 204);
        graphics.fillRect(6, 6, 116, 116);

        if (menuCursor == 4 || menuCursor == 2) {
          if (menuCursor == 2) {
            graphics.setColor(203, 235, 204);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(127, 127, 127);
            graphics.drawRect(0, 0, 127, 127);

            graphics.setColor(0, 0, 0);
            // The five lines of the current help page.
            for (int i = 0; i < 5; i++) {
              graphics.drawString(menuText[i + pageIndex * 5], 0, 10 + 18 * i, 0);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawString("返回", 95, 103, 20);
          }
        }
        else {
          // A blue bar marks the selected row. Row 0 shows the vibration state from options[1] and
          // row 1 the music state from options[0].
          graphics.setColor(0, 0, 255);
          graphics.fillRect(30, 16 + 18 * cursorRow + 5, 80, 18);
          for (int i = 0; i < 2; i++) {
            if (i == cursorRow) {
              graphics.setColor(255, 255, 255);
            }
            else {
              graphics.setColor(0, 0, 0);
            }
            if (menuCursor == 3) {
              if (i == 0) {
                if (options[1]) {
                  graphics.drawString("有效", 80, 24, 0);
                }
                else {
                  graphics.drawString("无效", 80, 24, 0);
                }
              }
              else {
                if (options[0]) {
                  graphics.drawString("有效", 80, 40, 0);
                }
                else {
                  graphics.drawString("无效", 80, 42, 0);
                }
              }
            }
            graphics.drawString(menuText[i], 35, 19 + 18 * i + 5, 0);
          }
          graphics.setColor(255, 255, 255);
          graphics.drawString("返回", 95, 103, 20);
        }
      }
      else if (menuLevel == 2) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(127, 127, 127);
        graphics.fillRect(4, 4, 120, 120);
        graphics.setColor(203, 235, 204);
        graphics.fillRect(6, 6, 116, 116);
        // The on/off list, with confirmChoice highlighted.
        if (menuCursor == 3) {
          graphics.setColor(0, 0, 255);
          graphics.fillRect(30, 10 + 18 * confirmChoice, 35, 18);
          for (int i = 0; i < 2; i++) {
            if (i == confirmChoice) {
              graphics.setColor(255, 255, 255);
            }
            else {
              graphics.setColor(0, 0, 0);
            }

            graphics.drawString(menuText[i], 35, 11 + 18 * i, 0);
          }
          graphics.setColor(255, 255, 255);
          graphics.drawString("返回", 95, 103, 20);
        }
      }
    }
    else if (state == 5) { //标题画面
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 128);
      graphics.drawImage(images[3], 10, 20, 20);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(255, 0, 0);
      graphics.drawString("按任意键进入", 10, 110, 20);
    }
    else if (state == 50) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      graphics.setColor(255, 255, 255);
      // Drawn twice, white and then black one pixel apart, to give a shadow.
      graphics.drawString("读取中请稍后. . .", offsetX + 20 - 15, offsetY + 42, 0);
      graphics.setColor(0, 0, 0);
      graphics.drawString("读取中请稍后. . .", offsetX + 20 - 14, offsetY + 41, 0);
      graphics.setColor(255, 0, 0);
      // The bar is progress pixels wide, so it steps through 0, 30, 60, 99 and 100.
      graphics.fillRect(offsetX + 52 - 50 + 4, offsetY + 56 + 20, progress, 5);
      graphics.setColor(0);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
    else if (menuOrigin == 20 && state == 60) {
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // Below phase 10 the question is shown, and saveChoice decides which answer is drawn black.
      if (loadPhase < 10) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(offsetX + 19, offsetY + 19, 76, 58);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(offsetX + 20, offsetY + 20, 74, 56);
        graphics.setColor(0, 0, 0);
        graphics.drawString("保存吗？", offsetX + 28, offsetY + 22, 0);
        if (saveChoice == 1) {
          graphics.setColor(0, 0, 0);
        }
        else {
          graphics.setColor(251, 182, 85);
        }
        graphics.drawString("否", offsetX + 72, offsetY + 50, 0);
        if (saveChoice == 0) {
          graphics.setColor(0, 0, 0);
        }
        else {
          graphics.setColor(251, 182, 85);
        }
        graphics.drawString("是", offsetX + 32, offsetY + 50, 0);
      }
      else if (loadPhase == 29) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(41 + offsetX, 37 + offsetY, 36, 22);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(42 + offsetX, 38 + offsetY, 34, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString("保存中", 44 + offsetX, 40 + offsetY, 0);
      }
    }
    else if (state == 40) {
      if (timer >= 599) {
        options[0] = false;
        // From 621 down to 599 the player and the first enemy are stamped into stageBuffer, fixing
        // the last scene that the bands later close over. Music is forced off.
        bufferGraphics.drawImage(tileImages[player.frame + 32], player.posX,
                                 player.posY + 4, 0);
        bufferGraphics.drawImage(tileImages[enemies[0].kind +
                                 enemies[0].frame],
                                 enemies[0].posX, enemies[0].posY + 4, 0);
      }
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      if (timer > 550) {
        graphics.drawImage(stageBuffer, offsetX + 0, offsetY + 4,
                           Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        // Top and bottom bands of height bandHeight. Starting from 3, they meet at 64, sixty-one
        // updates into the ending.
        graphics.fillRect(offsetX + 0, offsetY + 0, 120, bandHeight);
        graphics.fillRect(offsetX + 0, offsetY + 128 - bandHeight,
                          120, bandHeight);
        drawText(graphics, "巴垃里斯「我竟然输给这样的年轻人...」", 4);
      }
      else if (timer > 462) {
        graphics.setColor(0, 0, 0);
        // The four actors are drawn by kind alone, 40 pixels lower, on black, while updateStory
        // moves three of them towards the fourth.
        graphics.fillRect(offsetX + 0, offsetY + 0, 120, 80);
        for (short idx = 0; idx < 4; idx++) {
          graphics.drawImage(tileImages[enemies[idx].kind],
                             offsetX + enemies[idx].posX,
                             offsetY + enemies[idx].posY + 40, 0);
        }
        drawText(graphics, "巴垃里斯被勇敢的年轻人所击倒，付在安女王", 4);
      }
      else if (timer > 401) {
        graphics.setColor(255, 255, 255);
        // A white band centred on row 64, split evenly above and below it.
        graphics.fillRect(offsetX + 0, (128 / 2) - (bandHeight / 2),
                          120, bandHeight);
        drawText(graphics, "身上的诅咒被解开。", 4);

        // At 402 the room initPlayer starts in, rooms[2][0], is rendered into stageBuffer.
        if (timer == 402) {
          for (short col = 0; col < 15; col++) {
            for (short row = 0; row < 11; row++) {
              // Level.rooms is indexed [roomY][roomX][row][col] with 11 rows and 15
              // columns of 8-pixel tiles. That is 120 by 88, the size of stageBuffer.
              short tile = Level.rooms[2][0][row][col];
              bufferGraphics.drawImage(tileImages[tile], col * 8, row * 8, 0);
            }
          }
        }
      }
      else if (timer > 350) {
        // Rendering again at 401 leaves that room in stageBuffer whether or not a frame was
        // painted at 402.
        if (timer == 401) {
          for (short col = 0; col < 15; col++) {
            for (short row = 0; row < 11; row++) {
              short tile = Level.rooms[2][0][row][col];
              bufferGraphics.drawImage(tileImages[tile], col * 8, row * 8, 0);
            }
          }
        }
        graphics.drawImage(stageBuffer, offsetX + 0, offsetY, 0);
        for (short idx = 0; idx < 4; idx++) {
          graphics.drawImage(tileImages[enemies[idx].kind],
                             offsetX + enemies[idx].posX,
                             offsetY + enemies[idx].posY, 0);
        }
        drawText(graphics, "和平再次降临到费尔兰多", 90);
        // At 351 room rooms[0][1] is rendered with tiles 2, 3, 5 and 6 drawn as tile 0, and tile 8
        // drawn as tile 1.
        if (timer == 351) {
          for (short col = 0; col < 15; col++) {
            for (short row = 0; row < 11; row++) {
              short tile = Level.rooms[0][1][row][col];
              if (tile != 5 && tile != 6 && tile != 2) {
                if (tile == 3) {
                  bufferGraphics.drawImage(tileImages[0], col * 8, row * 8, 0);
                }
                else if (tile == 8) {
                  bufferGraphics.drawImage(tileImages[1], col * 8, row * 8, 0);
                }
                else {
                  bufferGraphics.drawImage(tileImages[tile], col * 8, row * 8, 0);
                }
              }
              else {
                bufferGraphics.drawImage(tileImages[0], col * 8, row * 8, 0);
              }
            }
          }
        }
      }
      else if (timer > 0) {
        // Repeated at 350, so the buffer holds the room even if no frame was painted at 351.
        if (timer == 350) {
          for (short col = 0; col < 15; col++) {
            for (short row = 0; row < 11; row++) {
              short tile = Level.rooms[0][1][row][col];
              if (tile != 5 && tile != 6 && tile != 2) {
                if (tile == 3) {
                  bufferGraphics.drawImage(tileImages[0], col * 8, row * 8, 0);
                }
                else if (tile == 8) {
                  bufferGraphics.drawImage(tileImages[1], col * 8, row * 8, 0);
                }
                else {
                  bufferGraphics.drawImage(tileImages[tile], col * 8, row * 8, 0);
                }
              }
              else {
                bufferGraphics.drawImage(tileImages[0], col * 8, row * 8, 0);
              }
            }
          }
        }
        graphics.drawImage(stageBuffer, offsetX + 0, offsetY, 0);
        // Below 250 the closing word gets a one-pixel black outline: four offset copies under a
        // white one.
        if (timer < 250) {
          graphics.setColor(0, 0, 0);
          graphics.drawString("结束", offsetX + 44 + 1, 103, 0);
          graphics.setColor(0, 0, 0);
          graphics.drawString("结束", offsetX + 44 - 1, 101, 0);
          graphics.setColor(0, 0, 0);
          graphics.drawString("结束", offsetX + 44 - 1, 103, 0);
          graphics.setColor(0, 0, 0);
          graphics.drawString("结束", offsetX + 44 + 1, 101, 0);
          graphics.setColor(0xff, 0xff, 0xff);
          graphics.drawString("结束", offsetX + 44, 102, 0);
        }
        else {
          drawText(graphics, "人们永远幸福地生活下去。", 90);
        }
      }
    }
    else if (state == 15) {
      // The room is rendered only at timer 1 and 0. Starting from 2, the first paint only counts
      // down.
      if (timer <= 1) {
        // Rooms with roomY 4 or more stay black unless flags[3] is set or the room is 5 or 6
        // with roomX 0.
        if (player.roomY < 4 || player.flags[3] ||
            (player.roomX == 0 &&
             (player.roomY == 5 || player.roomY == 6))) {
          for (short col = 0; col < 15; col++) {
            for (short row = 0; row < 11; row++) {
              short tile = Level.rooms[player.roomY][player.roomX][row][col];
              // With hasBow, tile 4 is shown as tile 7.
              if (player.hasBow && tile == 4) {
                bufferGraphics.drawImage(tileImages[7], col * 8, row * 8, 0);
              }
              else {
                bufferGraphics.drawImage(tileImages[tile], col * 8, row * 8, 0);
              }
            }
          }
        }
        else {
          // Dark rooms are cleared to black instead of drawn from tiles.
          bufferGraphics.setColor(0, 0, 0);
          bufferGraphics.fillRect(0, 0, 120, 88);
        }

        // Extra tiles are stamped over the room according to the room and progress. For example,
        // room (1,0) shows tile 8 at 104,56 until hasBow, and tile 0 at 96,80 until flags 7, 8 and
        // 9 are all set.
        if (player.roomX == 0 && player.roomY == 6) {
          if (player.hasKey && !player.flags[3]) {
            bufferGraphics.drawImage(tileImages[0x12], 80, 24, 0);
          }
        }
        else if (player.roomX == 1 && player.roomY == 0) {
          if (!player.hasBow) {
            bufferGraphics.drawImage(tileImages[8], 104, 56, 0);
          }
          if (!player.flags[7] || !player.flags[8] || !player.flags[9]) {
            bufferGraphics.drawImage(tileImages[0], 0x60, 0x50, 0);
          }
        }
        else if (player.roomX == 1 && player.roomY == 2) {
          if (!player.flags[4]) {
            bufferGraphics.drawImage(tileImages[0x12], 112, 40, 0);
          }
        }
        else if (player.roomX == 1 && player.roomY == 3) {
          if (!player.doorOpened) {
            bufferGraphics.drawImage(tileImages[8], 40, 16, 0);
          }
        }
        else if (player.roomX == 1 && player.roomY == 6) {
          if (!player.hasMap) {
            bufferGraphics.drawImage(tileImages[17], 56, 48, 0);
          }
        }
        else if (player.roomX == 2 && player.roomY == 1) {
          if (player.hasLantern && !player.flags[12]) {
            bufferGraphics.drawImage(tileImages[0x12], 64, 32, 0);
          }
          if (player.hasBow) {
            if (!player.flags[9]) {
              bufferGraphics.drawImage(tileImages[0x12], 24, 32, 0);
            }
            if (!player.flags[5]) {
              bufferGraphics.drawImage(tileImages[0x12], 64, 64, 0);
            }
          }
        }
        else if (player.roomX == 2 && player.roomY == 4) {
          if (player.hasShield && !player.flags[8]) {
            bufferGraphics.drawImage(tileImages[0x12], 80, 48, 0);
          }
        }
        else if (player.roomX == 2 && player.roomY == 5) {
          if (!player.flags[6]) {
            bufferGraphics.drawImage(tileImages[0x12], 72, 0x40, 0);
            bufferGraphics.drawImage(tileImages[0x12], 104, 0x40, 0);
            bufferGraphics.drawImage(tileImages[0x12], 8, 8, 0);
            bufferGraphics.drawImage(tileImages[0x12], 88, 24, 0);
          }
        }
        else if (player.roomX == 2 && player.roomY == 6) {
          if (!player.flags[6]) {
            bufferGraphics.drawImage(tileImages[0x12], 64, 72, 0);
            bufferGraphics.drawImage(tileImages[0x12], 8, 72, 0);
            bufferGraphics.drawImage(tileImages[0x12], 64, 16, 0);
            bufferGraphics.drawImage(tileImages[0x12], 80, 40, 0);
          }
        }
        else if (player.roomX == 3 && player.roomY == 0) {
          if (!player.flags[7]) {
            bufferGraphics.drawImage(tileImages[0x12], 64, 24, 0);
          }
        }
        else if (player.roomX == 3 && player.roomY == 2) {
          if (!player.flags[2]) {
            bufferGraphics.drawImage(tileImages[0x12], 72, 16, 0);
            bufferGraphics.drawImage(tileImages[7], 40, 8, 0);
          }
        }
        else if (player.roomX == 3 && player.roomY == 5) {
          if (!player.flags[0]) {
            bufferGraphics.drawImage(tileImages[0x12], 88, 16, 0);
          }
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The status panel from images[1] goes directly below the 88-pixel stage.
        graphics.drawImage(images[1], offsetX + 0, offsetY + 88, 0);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(offsetX + 1, offsetY + 112, 118, 8);
        graphics.setColor(178, 80, 0);
        graphics.fillRect(offsetX + 1, offsetY + 112, 118, 8);
        graphics.drawLine(offsetX + 66, offsetY + 91, offsetX + 66, offsetY + 108);
        // Each set flag shows icon 0x13 + idx, nine pixels apart from x 2, so flag 12 lands at x
        // 110.
        for (short idx = 0; idx < 13; idx++) {
          if (player.flags[idx]) {
            graphics.drawImage(tileImages[0x13 + idx], offsetX + 2 + 1 * idx + 8 * idx,
                               offsetY + 112, 0);
          }
        }
        // From the images[2] strip, rows 6 to 11 are shown when swapped and rows 0 to 5 otherwise.
        if (player.swapped) {
          drawClippedImage(graphics, images[2], offsetX + 73, offsetY + 90, 0, 6, 44, 6);
        }
        else {
          drawClippedImage(graphics, images[2], offsetX + 73, offsetY + 90, 0, 0, 44, 6);
        }
        graphics.setColor(0, 0, 0);
        // Blacks out the stance area and the 44-pixel bar tracks before the bars are drawn on
        // them.
        graphics.fillRect(offsetX + 73, offsetY + 97, 44, 12);
        graphics.fillRect(offsetX + 22, offsetY + 92, 44, 2);
        graphics.fillRect(offsetX + 22, offsetY + 99, 44, 2);
        graphics.fillRect(offsetX + 22, offsetY + 106, 44, 2);
        graphics.setColor(178, 80, 0);
        graphics.drawLine(offsetX + 66, offsetY + 91, offsetX + 66, offsetY + 108);

        graphics.setColor(255, 0, 0);
        // Each bar is value / 3 pixels over a 44-pixel black track. strength is drawn over
        // maxStrength; a strength of 20 draws 6 pixels.
        graphics.fillRect(offsetX + 22, offsetY + 92, player.maxStrength / 3, 2);
        graphics.setColor(0, 255, 0);
        graphics.fillRect(offsetX + 22, offsetY + 92, player.strength / 3, 2);
        graphics.setColor(0, 255, 255);
        // attack / 2 + 1, so even 0 draws one pixel.
        graphics.fillRect(offsetX + 22, offsetY + 99, (player.attack / 2) + 1,
                          2);
        graphics.setColor(255, 255, 0);
        graphics.fillRect(offsetX + 22, offsetY + 106, player.progress / 3, 2);
      }

      // The redraw ends here. From timer 2 it takes three paints: one that only counts down and
      // two that render the room.
      if (timer == 0) {
        if (difficulty == 200) {
          difficulty = previousDifficulty;
        }
        // exitDirection sets the entry edge: 1 puts x at 0, 2 puts x at 112, 3 puts y at 0 and 4
        // puts y at 80. It is cleared once applied.
        if (player.exitDirection != 0) {
          if (player.exitDirection == 1) {
            player.posX = 0;
          }
          else if (player.exitDirection == 2) {
            player.posX = 112;
          }
          else if (player.exitDirection == 3) {
            player.posY = 0;
          }
          else if (player.exitDirection == 4) {
            player.posY = 80;
          }
          player.exitDirection = 0;
        }
        // enteredDoor moves the player to spawnX/spawnY once.
        if (player.enteredDoor) {
          player.enteredDoor = false;
          player.posX = player.spawnX;
          player.posY = player.spawnY;
        }
        // Play resumes only from here, so leaving state 15 depends on paint being called.
        state = 10;
      }
      else {
        timer--;
      }
    }
    else if (state == 10 || menuOrigin == 10 && state == 60 ||
             state == 30) {
      // The dialog over play first blanks the screen.
      if (state == 60) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // While a load is in phase 29 or 28, only the loading box is drawn and paint returns at
        // once.
        if ((loadPhase == 29 || loadPhase == 28) && !isSaving) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(offsetX, offsetY, 120, 96);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(offsetX + 26, offsetY + 36, 54, 24);
          graphics.setColor(0, 0, 0);
          graphics.drawString("读取中", offsetX + 28, offsetY + 40, 0);
          return;
        }
        else {
          graphics.drawImage(images[1], offsetX + 0, offsetY + 88, 0);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(offsetX + 1, offsetY + 112, 118, 8);
          graphics.setColor(178, 80, 0);
          graphics.fillRect(offsetX + 1, offsetY + 112, 118, 8);
          graphics.drawLine(offsetX + 66, offsetY + 91, offsetX + 66, offsetY + 108);
          for (short idx = 0; idx < 13; idx++) {
            if (player.flags[idx]) {
              graphics.drawImage(tileImages[0x13 + idx], offsetX + 2 + 1 * idx + 8 * idx,
                                 offsetY + 112, 0);
            }
          }
        }
      }
      graphics.drawImage(images[1], offsetX + 0, offsetY + 88, 0);
      if (player.swapped) {
        drawClippedImage(graphics, images[2], offsetX + 73, offsetY + 90, 0, 6, 44, 6);
      }
      else {
        drawClippedImage(graphics, images[2], offsetX + 73, offsetY + 90, 0, 0, 44, 6);
      }
      graphics.setColor(0, 0, 0);
      graphics.fillRect(offsetX + 73, offsetY + 97, 44, 12);
      graphics.fillRect(offsetX + 22, offsetY + 92, 0x2c, 2);
      graphics.fillRect(offsetX + 22, offsetY + 99, 0x2c, 2);
      graphics.fillRect(offsetX + 22, offsetY + 106, 0x2c, 2);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setClip(0, 0, 0x80, 0x80);
      graphics.setColor(16777215);
      // Stance label: 攻 when swapped and 防 otherwise. Neither is drawn under the dialog.
      if (state != 60 && player.swapped) {
        graphics.drawString("攻", 0x6c, 0x65, 0x14);
      }
      if (state != 60 && !player.swapped) {
        graphics.drawString("防", 0x6c, 101, 0x14);
      }
      graphics.setClip(0, 0, 0x80, 0x80);
      graphics.setColor(178, 80, 0);
      graphics.drawLine(offsetX + 66, offsetY + 91, offsetX + 66, offsetY + 108);
      graphics.setColor(255, 0, 0);
      graphics.fillRect(offsetX + 22, offsetY + 92, player.maxStrength / 3, 2);
      graphics.setColor(0, 255, 0);
      graphics.fillRect(offsetX + 22, offsetY + 92, player.strength / 3, 2);
      graphics.setColor(0, 255, 255);
      graphics.fillRect(offsetX + 22, offsetY + 99, (player.attack / 2) + 1, 2);
      graphics.setColor(255, 255, 0);
      graphics.fillRect(offsetX + 22, offsetY + 106, player.progress / 3, 2);
      // Enemies 0 to 3 show their health bars and base sprite in the right panel.
      if (targetIndex >= 0 && targetIndex <= 3 && state != 60) {
        short targetSlot = targetIndex;
        graphics.setColor(255, 0, 0);
        graphics.fillRect(offsetX + 75, offsetY + 106, enemies[targetSlot].maxStrength / 3,
                          2);
        graphics.setColor(0, 255, 0);
        graphics.fillRect(offsetX + 75, offsetY + 106, enemies[targetSlot].strength / 3, 2);
        graphics.drawImage(tileImages[enemies[targetSlot].kind], offsetX + 0x5b,
                           offsetY + 0x62, 0);
      }
      else if (targetIndex >= 4) {
        graphics.setColor(255, 255, 255);
        if (targetIndex == 4) {
          drawClippedImage(graphics, images[2], offsetX + 0x55, offsetY + 0x62, 0x2c, 0, 0x13, 9);
        }
        else if (hasSave || targetIndex == 5) {
          drawClippedImage(graphics, images[2], offsetX + 0x56, offsetY + 0x62, 0x2c, 0, 0x13, 9);
        }
      }
      // The stage and sprites are drawn only when the room did not change in the last play tick.
      if (lastRoomX == player.roomX && lastRoomY == player.roomY) {
        graphics.drawImage(stageBuffer, offsetX + 0, offsetY + 0,
                           Graphics.TOP | Graphics.LEFT);
        // The player is hidden while timer runs, while off the stage range, or while exitDirection
        // is set.
        if (timer <= 0 && player.posX >= 0 && player.posX <= 0x70 &&
            player.posY >= 0 && player.posY <= 80 && player.exitDirection == 0) {
          graphics.drawImage(tileImages[player.frame + 32],
                             player.posX + offsetX,
                             player.posY + offsetY, 0);
        }
        for (short idx = 0; idx < 4; idx++) {
          if (enemies[idx].posX >= 0 && enemies[idx].posX <= 0x70 &&
              enemies[idx].posY >= 0 && enemies[idx].posY <= 80) {
            // Sprites are drawn at kind + frame, so kind is the first tile of an enemy's
            // animation.
            graphics.drawImage(tileImages[enemies[idx].kind + enemies[idx].frame],
                               enemies[idx].posX + offsetX,
                               enemies[idx].posY + offsetY, 0);
          }
        }
      }
      if (state == 60) {
        // The dialog box over the live frame: the question while asking, then the progress box in
        // phase 29.
        if (loadPhase < 10) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(offsetX + 25, offsetY + 19, 68, 57);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(offsetX + 26, offsetY + 20, 66, 55);
          graphics.setColor(0, 0, 0);
          if (isSaving) {
            graphics.drawString("保存吗？", offsetX + 28, offsetY + 22, 0);
          }
          else {
            graphics.drawString("读取吗？", offsetX + 28, offsetY + 22, 0);
          }
          if (saveChoice == 1) {
            graphics.setColor(0, 0, 0);
          }
          else {
            graphics.setColor(251, 182, 85);
          }
          graphics.drawString("否", offsetX + 72, offsetY + 50, 0);
          if (saveChoice == 0) {
            graphics.setColor(0, 0, 0);
          }
          else {
            graphics.setColor(251, 182, 85);
          }
          graphics.drawString("是", offsetX + 32, offsetY + 50, 0);
        }
        else if (loadPhase == 29) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(offsetX + 41, offsetY + 37, 38, 22);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(offsetX + 28, offsetY + 38, 50, 20);
          graphics.setColor(0, 0, 0);
          if (isSaving) {
            graphics.drawString("保存中", offsetX + 30, offsetY + 40, 0);
          }
          else {
            graphics.drawString("读取中", offsetX + 30, offsetY + 40, 0);
          }
        }
      }
      if (state == 30) {
        // Game over redraws the flag row over a fresh bar and draws tile 11 in place of the
        // player, then the outlined text.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(offsetX, offsetY + 112, 120, 8);
        graphics.setColor(178, 80, 0);
        graphics.fillRect(offsetX + 1, offsetY + 112, 118, 8);
        graphics.drawLine(offsetX + 66, offsetY + 91, offsetX + 66, offsetY + 108);
        for (short idx = 0; idx < 13; idx++) {
          if (player.flags[idx]) {
            graphics.drawImage(tileImages[0x13 + idx], offsetX + 2 + 1 * idx + 8 * idx,
                               offsetY + 112, 0);
          }
        }
        graphics.drawImage(tileImages[11], offsetX + player.posX,
                           offsetY + player.posY, 0);
        graphics.setColor(0, 0, 0);
        graphics.drawString("游戏已结束", offsetX + 0x1b + 1 - 6,
                            offsetY + 0x2b + 1, 0);
        graphics.drawString("游戏已结束", offsetX + 0x1b - 1 - 6,
                            offsetY + 0x2b - 1, 0);
        graphics.drawString("游戏已结束", offsetX + 0x1b + 1 - 6,
                            offsetY + 0x2b - 1, 0);
        graphics.drawString("游戏已结束", offsetX + 0x1b - 1 - 6,
                            offsetY + 0x2b + 1, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString("游戏已结束", offsetX + 0x1b - 6, offsetY + 0x2b, 0);
      }
    }
    graphics.translate(-marginX, -marginY);  // 还原坐标系
  }

  /**
   * 绘制带描边的自动换行文本
   *
   * @param graphics Graphics 画布
   * @param text String 文本
   * @param y int 起始纵坐标
   */
  public void drawText(Graphics graphics, String text, int y) {
    int start = 0;
    int length = text.length();
    int count;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    String line = null;
    // Greedy wrapping: count grows while the first count characters from start are under 120
    // pixels wide, and the line keeps count - 1 of them. If 7 fit and 8 do not, count stops at 8
    // and 7 are drawn. Near the end the inner loop stops once count passes what is left, so the
    // last line takes the rest.
    while (start < length) {
      count = 1;
      while (font.stringWidth(text.substring(start, start + count)) < 120) {
        count++;
        if ( (start + count) > length) {
          break;
        }
      }
      line = text.substring(start, start + count - 1);
      // Four black copies, each one pixel off diagonally, with a white copy on top, form the
      // outline.
      graphics.setColor(0, 0, 0);
      graphics.drawString(line, offsetX + 1 + 1, offsetY + y + 1,
                          Graphics.TOP |
                          Graphics.LEFT);
      graphics.setColor(0, 0, 0);
      graphics.drawString(line, offsetX + 1 - 1, offsetY + y - 1,
                          Graphics.TOP |
                          Graphics.LEFT);
      graphics.setColor(0, 0, 0);
      graphics.drawString(line, offsetX + 1 - 1, offsetY + y + 1,
                          Graphics.TOP |
                          Graphics.LEFT);
      graphics.setColor(0, 0, 0);
      graphics.drawString(line, offsetX + 1 + 1, offsetY + y - 1,
                          Graphics.TOP |
                          Graphics.LEFT);
      graphics.setColor(255, 255, 255);
      graphics.drawString(line, offsetX + 1, offsetY + y, Graphics.TOP |
                          Graphics.LEFT);
      start += count - 1;
      // Lines are 18 pixels apart, so a call at y 4 fills downwards from the top and a call at 90
      // from the lower stage.
      y += 18;
    }
  }

  /**
   * 更改按键状态
   *
   * @param keyCode int
   */
  public void keyPressed(int keyCode) {
    // On the intro, title and pass-through screens, each listed key counts as one press through
    // keyStates[0]. Latch 6 blocks repeats until the key is released. State -1 uses the last
    // branch.
    if (state <= 5 && state != -1) {
      if (keyCode == -10 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == -4 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == -3 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == -2 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == -1 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_POUND && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_STAR && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM0 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM1 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM2 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM3 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM4 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM5 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM6 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM7 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM8 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == Canvas.KEY_NUM9 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == -6 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
      else if (keyCode == -7 && keyStates[6]) {
        keyStates[0] = true;
        keyStates[6] = false;
      }
    }
    else if (state == 10 || state == 15) {
      // In play and during the redraw, keys are ignored while timer runs. Directions set
      // pendingKey without clearing their latch, so a held direction stays in effect until
      // released.
      if (timer == 0) {
        if (keyCode == Canvas.KEY_NUM0 && keyStates[5]) {
          keyStates[0] = true;
          keyStates[5] = false;
          actionPressed = true;
        }
        else if (keyCode == -1 && keyStates[1]) {
          pendingKey = 0;
        }
        else if (keyCode == -2 && keyStates[2]) {
          pendingKey = 1;
        }
        else if (keyCode == -3 && keyStates[3]) {
          pendingKey = 2;
        }
        else if (keyCode == -4 && keyStates[4]) {
          pendingKey = 3;
        }
        else if (keyCode == Canvas.KEY_POUND && keyStates[10]) {
          // # switches the hero's stance once per press.
          player.toggleSwap();
          keyStates[10] = false;
        }
        else if (keyCode == Canvas.KEY_NUM2 && keyStates[8]) {
          // Saving is offered only in state 10 and only in rooms whose roomY is below 4.
          if (state == 10 && player.roomY < 4) {
            isSaving = true;
            saveChoice = 0;
            keyStates[11] = false;
            // menuOrigin 10 returns the dialog to play when it closes.
            menuOrigin = 10;
            state = 60;
          }
        }
        else if (keyCode == Canvas.KEY_NUM1 && keyStates[9]) {
          if (state == 10) {
            isSaving = false;
            saveChoice = 0;
            keyStates[11] = false;
            menuOrigin = 10;
            state = 60;
          }
        }
        else if (keyCode == Canvas.KEY_NUM4 && keyStates[6]) {
          // Key 4 flips music and key 5 flips vibration at once, without writing the settings
          // store.
          if (state != 60) {
            if (state != 70) {
              options[0] = !options[0];
            }
          }
          keyStates[6] = false;
        }
        else if (keyCode == Canvas.KEY_NUM5 && keyStates[7]) {
          options[1] = !options[1];
          keyStates[7] = false;
        }
        else if (keyCode == -6 && keyStates[14]) {
          // The codes -6 and -7 only raise one-shot flags; update decides what they mean in each
          // state.
          keyStates[12] = true;
          keyStates[14] = false;
        }
        else if (keyCode == -7 && keyStates[15]) {
          keyStates[13] = true;
          keyStates[15] = false;
        }
      }
    }

    else {
      // Menus, dialogs, game over and the ending: every press clears its latch, so each press
      // moves a menu once.
      if (keyCode == Canvas.KEY_NUM0 && keyStates[5]) {

        keyStates[0] = true;
        keyStates[5] = false;
      }
      else if (keyCode == -1 && keyStates[1]) {
        pendingKey = 0;
        keyStates[1] = false;
      }
      else if (keyCode == -2 && keyStates[2]) {
        pendingKey = 1;
        keyStates[2] = false;
      }
      else if (keyCode == -3 && keyStates[3]) {
        pendingKey = 2;
        keyStates[3] = false;
      }
      else if (keyCode == -4 && keyStates[4]) {
        pendingKey = 3;
        keyStates[4] = false;
      }
      else if (keyCode == -6 && keyStates[14]) {
        keyStates[12] = true;
        keyStates[14] = false;
      }
      else if (keyCode == -7 && keyStates[15]) {
        keyStates[13] = true;
        keyStates[15] = false;
      }
    }
  }

  /**
   * keyReleased
   *
   * @param keyCode int
   */
  public synchronized void keyReleased(int keyCode) {
    // key records which direction was released, so pendingKey is cleared only if it still holds
    // that direction. Key 0 reports 4, which pendingKey never holds from a press.
    int key = 5;
    if (state <= 5 && state != -1) {
      // On the intro screens, any listed release re-arms latch 6.
      if (keyCode == -10) {
        keyStates[6] = true;
      }
      else if (keyCode == -4) {
        keyStates[6] = true;
      }
      else if (keyCode == -3) {
        keyStates[6] = true;
      }
      else if (keyCode == -2) {
        keyStates[6] = true;
      }
      else if (keyCode == -1) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_POUND) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_STAR) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM0) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM1) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM2) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM3) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM4) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM5) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM6) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM7) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM8) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM9) {
        keyStates[6] = true;
      }
      else if (keyCode == -6) {
        keyStates[6] = true;
      }
      else if (keyCode == -7) {
        keyStates[6] = true;
      }
    }
    else if (state == 10 || state == 15) {
      if (keyCode == Canvas.KEY_NUM0) {
        key = 4;
        keyStates[5] = true;
      }
      else if (keyCode == -1) {
        key = 0;
        keyStates[1] = true;
      }
      else if (keyCode == -2) {
        key = 1;
        keyStates[2] = true;
      }
      else if (keyCode == -3) {
        key = 2;
        keyStates[3] = true;
      }
      else if (keyCode == -4) {
        key = 3;
        keyStates[4] = true;
      }
      else if (keyCode == Canvas.KEY_NUM7) {
        // Key 7 only re-arms latch 11, which opening the dialog clears.
        keyStates[11] = true;
      }
      else if (keyCode == Canvas.KEY_POUND) {
        keyStates[10] = true;
      }
      else if (keyCode == Canvas.KEY_NUM4) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM5) {
        keyStates[7] = true;
      }
      else if (keyCode == Canvas.KEY_NUM2) {
        keyStates[8] = true;
      }
      else if (keyCode == Canvas.KEY_NUM1) {
        keyStates[9] = true;
      }
      else if (keyCode == -6) {
        keyStates[14] = true;
      }
      else if (keyCode == -7) {
        keyStates[15] = true;
      }
      // Releasing a direction other than the pending one leaves the pending one in effect.
      if (key == pendingKey) {
        pendingKey = 5;
      }
    }
    else {
      if (keyCode == Canvas.KEY_NUM0) {
        keyStates[5] = true;
      }
      else if (keyCode == -1) {
        keyStates[1] = true;
      }
      else if (keyCode == -2) {
        keyStates[2] = true;
      }
      else if (keyCode == -3) {
        keyStates[3] = true;
      }
      else if (keyCode == -4) {
        keyStates[4] = true;
      }
      else if (keyCode == Canvas.KEY_NUM4) {
        keyStates[6] = true;
      }
      else if (keyCode == Canvas.KEY_NUM5) {
        keyStates[7] = true;
      }
      else if (keyCode == -6) {
        keyStates[14] = true;
      }
      else if (keyCode == -7) {
        keyStates[15] = true;
      }
    }
  }

  /**
   * 快照保存了主角和敌人信息
   */
  public void saveSnapshot() {
    // Copies the live player and enemies into the snapshots field by field. Only these fields are
    // saved and later restored.
    playerSnapshot.posX = player.posX;
    playerSnapshot.posY = player.posY;
    playerSnapshot.direction = player.direction;
    playerSnapshot.dying = player.dying;
    playerSnapshot.active = player.active;
    playerSnapshot.moveSpeed = player.moveSpeed;
    playerSnapshot.deathTimer = player.deathTimer;
    playerSnapshot.animMode = player.animMode;
    playerSnapshot.frame = player.frame;
    playerSnapshot.animToggle = player.animToggle;
    playerSnapshot.stepCount = player.stepCount;
    playerSnapshot.maxStrength = player.maxStrength;
    playerSnapshot.strength = player.strength;
    playerSnapshot.attack = player.attack;
    playerSnapshot.defense = player.defense;
    playerSnapshot.lastDirection = player.lastDirection;
    playerSnapshot.kind = player.kind;
    playerSnapshot.roomX = player.roomX;
    playerSnapshot.roomY = player.roomY;
    playerSnapshot.progress = player.progress;
    playerSnapshot.threshold = player.threshold;
    playerSnapshot.hasKey = player.hasKey;
    playerSnapshot.guardianBeaten = player.guardianBeaten;
    playerSnapshot.hasShield = player.hasShield;
    playerSnapshot.doorOpened = player.doorOpened;
    playerSnapshot.swapped = player.swapped;
    playerSnapshot.killStreak = player.killStreak;
    playerSnapshot.tickCounter = player.tickCounter;
    playerSnapshot.hasLantern = player.hasLantern;
    playerSnapshot.lanternKills = player.lanternKills;
    playerSnapshot.hasBow = player.hasBow;
    playerSnapshot.warped = player.warped;
    playerSnapshot.hasMap = player.hasMap;
    for (byte idx = 0; idx < 13; idx++) {
      playerSnapshot.flags[idx] = player.flags[idx];
    }

    for (byte idx = 0; idx < 4; idx++) {
      enemySnapshot[idx].posX = enemies[idx].posX;
      enemySnapshot[idx].posY = enemies[idx].posY;
      enemySnapshot[idx].direction = enemies[idx].direction;
      enemySnapshot[idx].dying = enemies[idx].dying;
      enemySnapshot[idx].active = enemies[idx].active;
      enemySnapshot[idx].moveSpeed = enemies[idx].moveSpeed;
      enemySnapshot[idx].deathTimer = enemies[idx].deathTimer;
      enemySnapshot[idx].animMode = enemies[idx].animMode;
      enemySnapshot[idx].frame = enemies[idx].frame;
      enemySnapshot[idx].animToggle = enemies[idx].animToggle;
      enemySnapshot[idx].stepCount = enemies[idx].stepCount;
      enemySnapshot[idx].maxStrength = enemies[idx].maxStrength;
      enemySnapshot[idx].strength = enemies[idx].strength;
      enemySnapshot[idx].attack = enemies[idx].attack;
      enemySnapshot[idx].defense = enemies[idx].defense;
      enemySnapshot[idx].lastDirection = enemies[idx].lastDirection;
      enemySnapshot[idx].kind = enemies[idx].kind;
      enemySnapshot[idx].roomX = enemies[idx].roomX;
      enemySnapshot[idx].roomY = enemies[idx].roomY;
      enemySnapshot[idx].turnOdds = enemies[idx].turnOdds;
      enemySnapshot[idx].tick = enemies[idx].tick;
      enemySnapshot[idx].period = enemies[idx].period;
      enemySnapshot[idx].lastX = enemies[idx].lastX;
      enemySnapshot[idx].lastY = enemies[idx].lastY;
      enemySnapshot[idx].stuckCount = enemies[idx].stuckCount;
      enemySnapshot[idx].experience = enemies[idx].experience;
    }
    // Keeps the status panel icon up for 10 ticks after the save.
    attackCooldown = 10;
  }

  /**
   * 恢复快照
   */
  public void restoreSnapshot() {
    // Copies back exactly the fields saveSnapshot takes, from whichever snapshot was last read or
    // saved.
    player.posX = playerSnapshot.posX;
    player.posY = playerSnapshot.posY;
    player.direction = playerSnapshot.direction;
    player.dying = playerSnapshot.dying;
    player.active = playerSnapshot.active;
    player.moveSpeed = playerSnapshot.moveSpeed;
    player.deathTimer = playerSnapshot.deathTimer;
    player.animMode = playerSnapshot.animMode;
    player.frame = playerSnapshot.frame;
    player.animToggle = playerSnapshot.animToggle;
    player.stepCount = playerSnapshot.stepCount;
    player.maxStrength = playerSnapshot.maxStrength;
    player.strength = playerSnapshot.strength;
    player.attack = playerSnapshot.attack;
    player.defense = playerSnapshot.defense;
    player.lastDirection = playerSnapshot.lastDirection;
    player.kind = playerSnapshot.kind;
    player.roomX = playerSnapshot.roomX;
    player.roomY = playerSnapshot.roomY;
    player.progress = playerSnapshot.progress;
    player.threshold = playerSnapshot.threshold;
    player.hasKey = playerSnapshot.hasKey;
    player.guardianBeaten = playerSnapshot.guardianBeaten;
    player.hasShield = playerSnapshot.hasShield;
    player.doorOpened = playerSnapshot.doorOpened;
    player.swapped = playerSnapshot.swapped;
    player.killStreak = playerSnapshot.killStreak;
    player.tickCounter = playerSnapshot.tickCounter;
    player.hasLantern = playerSnapshot.hasLantern;
    player.lanternKills = playerSnapshot.lanternKills;
    player.hasBow = playerSnapshot.hasBow;
    player.warped = playerSnapshot.warped;
    player.hasMap = playerSnapshot.hasMap;
    for (byte idx = 0; idx < 13; idx++) {
      player.flags[idx] = playerSnapshot.flags[idx];
    }

    for (byte idx = 0; idx < 4; idx++) {
      enemies[idx].posX = enemySnapshot[idx].posX;
      enemies[idx].posY = enemySnapshot[idx].posY;
      enemies[idx].direction = enemySnapshot[idx].direction;
      enemies[idx].dying = enemySnapshot[idx].dying;
      enemies[idx].active = enemySnapshot[idx].active;
      enemies[idx].moveSpeed = enemySnapshot[idx].moveSpeed;
      enemies[idx].deathTimer = enemySnapshot[idx].deathTimer;
      enemies[idx].animMode = enemySnapshot[idx].animMode;
      enemies[idx].frame = enemySnapshot[idx].frame;
      enemies[idx].animToggle = enemySnapshot[idx].animToggle;
      enemies[idx].stepCount = enemySnapshot[idx].stepCount;
      enemies[idx].maxStrength = enemySnapshot[idx].maxStrength;
      enemies[idx].strength = enemySnapshot[idx].strength;
      enemies[idx].attack = enemySnapshot[idx].attack;
      enemies[idx].defense = enemySnapshot[idx].defense;
      enemies[idx].lastDirection = enemySnapshot[idx].lastDirection;
      enemies[idx].kind = enemySnapshot[idx].kind;
      enemies[idx].roomX = enemySnapshot[idx].roomX;
      enemies[idx].roomY = enemySnapshot[idx].roomY;
      enemies[idx].turnOdds = enemySnapshot[idx].turnOdds;
      enemies[idx].tick = enemySnapshot[idx].tick;
      enemies[idx].period = enemySnapshot[idx].period;
      enemies[idx].lastX = enemySnapshot[idx].lastX;
      enemies[idx].lastY = enemySnapshot[idx].lastY;
      enemies[idx].stuckCount = enemySnapshot[idx].stuckCount;
      enemies[idx].experience = enemySnapshot[idx].experience;
    }

    // timer 3 makes the following room redraw take four paints, and targetIndex 5 shows the load
    // icon for 10 ticks.
    timer = 3;
    targetIndex = 5;
    attackCooldown = 10;
    player.spawnType = 1;
  }

  /**
   * 写游戏进度
   */
  public void writeGameRecords() {
    RecordStore store = null;
    int recordCount = -1;

    String[] values = new String[150];
    // Serialises only the snapshots, so saveSnapshot must run first. Numbers go through
    // Integer.toString and come back through parseShort in readGameRecords, in the same layout.
    values[0] = Integer.toString(playerSnapshot.posX);
    values[1] = Integer.toString(playerSnapshot.posY);
    values[2] = Integer.toString(playerSnapshot.direction);
    values[3] = Integer.toString(playerSnapshot.moveSpeed);
    values[4] = Integer.toString(playerSnapshot.deathTimer);
    values[5] = Integer.toString(playerSnapshot.animMode);
    values[6] = Integer.toString(playerSnapshot.frame);
    values[7] = Integer.toString(playerSnapshot.animToggle);
    values[8] = Integer.toString(playerSnapshot.stepCount);
    values[9] = Integer.toString(playerSnapshot.maxStrength);
    values[10] = Integer.toString(playerSnapshot.strength);
    values[11] = Integer.toString(playerSnapshot.attack);
    values[12] = Integer.toString(playerSnapshot.defense);
    values[13] = Integer.toString(playerSnapshot.lastDirection);
    values[14] = Integer.toString(playerSnapshot.kind);
    values[15] = Integer.toString(playerSnapshot.roomX);
    values[16] = Integer.toString(playerSnapshot.roomY);
    values[17] = Integer.toString(playerSnapshot.progress);
    values[18] = Integer.toString(playerSnapshot.threshold);
    values[19] = Integer.toString(playerSnapshot.killStreak);
    values[20] = Integer.toString(playerSnapshot.lanternKills);
    values[21] = Integer.toString(playerSnapshot.tickCounter);
    if (playerSnapshot.dying) {
      values[22] = "1";
    }
    else {
      values[22] = "0";
    }
    if (playerSnapshot.active) {
      values[23] = "1";
    }
    else {
      values[23] = "0";
    }
    if (playerSnapshot.hasKey) {
      values[24] = "1";
    }
    else {
      values[24] = "0";
    }
    if (playerSnapshot.guardianBeaten) {
      values[25] = "1";
    }
    else {
      values[25] = "0";
    }
    if (playerSnapshot.hasShield) {
      values[26] = "1";
    }
    else {
      values[26] = "0";
    }
    if (playerSnapshot.doorOpened) {
      values[27] = "1";
    }
    else {
      values[27] = "0";
    }
    if (playerSnapshot.swapped) {
      values[28] = "1";
    }
    else {
      values[28] = "0";
    }
    if (playerSnapshot.hasLantern) {
      values[29] = "1";
    }
    else {
      values[29] = "0";
    }
    if (playerSnapshot.hasBow) {
      values[30] = "1";
    }
    else {
      values[30] = "0";
    }
    if (playerSnapshot.warped) {
      values[31] = "1";
    }
    else {
      values[31] = "0";
    }
    if (playerSnapshot.hasMap) {
      values[32] = "1";
    }
    else {
      values[32] = "0";
    }

    for (short idx = 0; idx < 13; idx++) {
      if (playerSnapshot.flags[idx]) {
        values[33 + idx] = "1";
      }
      else {
        values[33 + idx] = "0";
      }
    }

    for (short idx = 0; idx < 4; idx++) {
      // The same 26-value block per enemy that readGameRecords expects.
      int base = 46 + idx * 26;

      values[base] = Integer.toString(enemySnapshot[idx].posX);
      values[base + 1] = Integer.toString(enemySnapshot[idx].posY);
      values[base + 2] = Integer.toString(enemySnapshot[idx].direction);
      values[base + 3] = Integer.toString(enemySnapshot[idx].moveSpeed);
      values[base + 4] = Integer.toString(enemySnapshot[idx].deathTimer);
      values[base + 5] = Integer.toString(enemySnapshot[idx].animMode);
      values[base + 6] = Integer.toString(enemySnapshot[idx].frame);
      values[base + 7] = Integer.toString(enemySnapshot[idx].animToggle);
      values[base + 8] = Integer.toString(enemySnapshot[idx].stepCount);
      values[base + 9] = Integer.toString(enemySnapshot[idx].maxStrength);
      values[base + 10] = Integer.toString(enemySnapshot[idx].strength);
      values[base + 11] = Integer.toString(enemySnapshot[idx].attack);
      values[base + 12] = Integer.toString(enemySnapshot[idx].defense);
      values[base + 13] = Integer.toString(enemySnapshot[idx].lastDirection);
      values[base + 14] = Integer.toString(enemySnapshot[idx].kind);
      values[base + 15] = Integer.toString(enemySnapshot[idx].roomX);
      values[base + 16] = Integer.toString(enemySnapshot[idx].roomY);
      values[base + 17] = Integer.toString(enemySnapshot[idx].turnOdds);
      values[base + 18] = Integer.toString(enemySnapshot[idx].tick);
      values[base + 19] = Integer.toString(enemySnapshot[idx].period);
      values[base + 20] = Integer.toString(enemySnapshot[idx].lastX);
      values[base + 21] = Integer.toString(enemySnapshot[idx].lastY);
      values[base + 22] = Integer.toString(enemySnapshot[idx].stuckCount);
      values[base + 23] = Integer.toString(enemySnapshot[idx].experience);
      if (enemySnapshot[idx].dying) {
        values[base + 24] = "1";
      }
      else {
        values[base + 24] = "0";
      }
      if (enemySnapshot[idx].active) {
        values[base + 25] = "1";
      }
      else {
        values[base + 25] = "0";
      }
    }

    try {
      // With true, the store is created on the first save.
      store = RecordStore.openRecordStore("Hydlide", true);
      recordCount = store.getNumRecords();
    }
    catch (RecordStoreException ex) {
    }
    if (recordCount == -1)return;

    // A new store receives all 150 records in order, taking ids 1 to 150.
    if (recordCount == 0) {
      try {
        for (short idx = 0; idx < values.length; idx++) {
          byte[] bytes = values[idx].getBytes();
          store.addRecord(bytes, 0, bytes.length);
        }
      }
      catch (RecordStoreException ex) {
      }
    }
    else {
      try {
        for (short idx = 0; idx < values.length; idx++) {
          byte[] bytes = values[idx].getBytes();
          // Records missing after an earlier partial write are appended, taking the next ids.
          if (idx < recordCount) {
            store.setRecord(idx + 1, bytes, 0, bytes.length);
          }
          else {
            store.addRecord(bytes, 0, bytes.length);
          }
        }
      }
      catch (RecordStoreException ex) {
      }
    }
    try {
      store.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }
  }

  //更新故事
  public void updateStory() {
    // The menu can open during the ending only while dying is false.
    if (keyStates[12]) {
      if (!player.dying) {
        // returnState keeps 40, so continue resumes the ending at the timer where it stopped.
        menuCursor = 0;
        returnState = state;
        state = 20;
        resetKeyStates();
        return;
      }
    }
    // timer falls from 621 once per update. 621-552 widen the band; 551 places four sprites;
    // 550-463 move three of them on even ticks; 462-402 widen the band by 2; 401 swaps sprites and
    // scatters them; 400-350 run updateMovement; at 150 the game returns to the main menu.
    if (timer == 551) {
      // The actors are set up: enemies 0 and 1 at the left and right on row 44, enemy 2 at the top
      // and enemy 3 in the middle.
      bandHeight = 3;
      enemies[0].kind = 26;
      enemies[0].animMode = 0;
      enemies[1].kind = 27;
      enemies[1].animMode = 0;
      enemies[2].kind = 28;
      enemies[2].animMode = 0;
      enemies[3].kind = 38;
      enemies[3].animMode = 0;
      enemies[0].posX = 12;
      enemies[0].posY = 44;
      enemies[1].posX = 100;
      enemies[1].posY = 44;
      enemies[2].posX = 56;
      enemies[2].posY = 0;
      enemies[3].posX = 56;
      enemies[3].posY = 44;
      enemies[0].advanceAnimation();
      enemies[1].advanceAnimation();
      enemies[2].advanceAnimation();
      enemies[3].advanceAnimation();
    }
    else if (timer > 550) {
      // One pixel per update, capped at 128.
      bandHeight++;
      if (bandHeight >= 128) {
        bandHeight = 128;
      }
    }
    else if (timer > 462) {
      // The even ticks from 550 to 464 make 44 steps. They move enemy 0 from x 12 to 56, enemy 1
      // from 100 to 56 and enemy 2 from y 0 to 44, all onto enemy 3 at (56,44).
      if ( (timer % 2) == 0) {
        enemies[0].posX++;
        enemies[1].posX--;
        enemies[2].posY++;
      }
      bandHeight = 1;
    }
    else if (timer > 401) {
      // Two pixels per update from 1: the 61 updates from 462 to 402 end at 123.
      bandHeight += 2;
      if (bandHeight >= 128) {
        bandHeight = 128;
      }
    }
    else if (timer > 400) {

      enemies[0].kind = 0x1f;
      enemies[0].animMode = 1;
      enemies[1].kind = 0x1d;
      enemies[1].animMode = 1;
      enemies[2].kind = 0x1e;
      enemies[2].animMode = 1;
      enemies[3].kind = 0x26;
      enemies[3].animMode = 4;

      for (byte idx = 0; idx < 4; idx++) {
        // Places each actor on the 8-pixel grid, randomBelow plus 2 tiles in from the edge, so a
        // result of 3 puts x at 40.
        enemies[idx].posX = (short) ( (Actor.randomBelow(11) + 2) * 8);
        enemies[idx].posY = (short) ( (Actor.randomBelow(7) + 2) * 8);
      }
    }
    else if (timer > 349) {
      for (byte idx = 0; idx < 4; idx++) {
        enemies[idx].period = 4;
        enemies[idx].updateMovement(player.roomX, player.roomY, player.posX,
                                  player.posY, (byte) 0);
      }
    }
    else if (timer <= 150) {
      // The ending returns to the main menu with music restored from options[2] and a fresh
      // player, and selects continue when a save exists.
      bandHeight = 3;
      timer = 50;
      state = -1;
      options[0] = options[2];
      initPlayer();
      resetKeyStates();
      if (hasSave) {
        menuCursor = 1;
      }
    }
    // Runs on every path, including the return to the menu, which has just set timer to 50.
    timer--;
  }

  //更新游戏结束
  public void updateGameOver() {
    // Select opens the in-game menu with returnState 30.
    if (keyStates[12]) {
      menuCursor = 0;
      returnState = state;
      state = 20;
      resetKeyStates();
      return;
    }
    // Preselects continue on the main menu this screen leads to.
    if (hasSave) {
      menuCursor = 1;
    }
    // Ends after the 50 updates set at death, or on any key. initPlayer then rebuilds the hero, so
    // the next start or continue does not carry the dead one over.
    if (timer > 0 && !keyStates[0]) {
      timer--;
    }
    else {
      state = -1;
      resetKeyStates();
      initPlayer();
    }
    // Stops any playing sound on every game-over update.
    stopSound();
  }

  //读图片
  public void loadBinaryImages() {
    InputStream stream = null;
    int offset = 0;
    int count = 0;
    byte[] buffer = null;
    // Loads one chunk per update: tiles 0 to 59, 60 to 119 and 120 to 130 from the three
    // resources. The loading bar can be painted between chunks.
    if (progress < 99) {
      try {
        if (progress < 30) {
          stream = this.getClass().getResourceAsStream("/binary1.dat");
          offset = 0;
          count = 60;
          // progress is advanced before reading, so a chunk that throws is not retried and loading
          // goes on.
          progress = 30;
        }
        else if (progress < 60) {
          stream = this.getClass().getResourceAsStream("/binary2.dat");
          offset = 60;
          count = 120;
          progress = 60;
        }
        else {
          stream = this.getClass().getResourceAsStream("/binary3.dat");
          offset = 120;
          count = 131;
          progress = 99;
        }

        // Images sit back to back in each resource, and each is read in full at its listed length,
        // so tile 1 starts right after tile 0's binaryImageSizes[0] bytes.
        for (int idx = offset; idx < count; idx++) {
          buffer = new byte[binaryImageSizes[idx]];
          new DataInputStream(stream).readFully(buffer);
          tileImages[idx] = Image.createImage(buffer, 0, buffer.length);
        }
        stream.close();
      }
      catch (Exception ex) {
      }
    }
    else if (progress == 99) {
      // Records are read before settings, once each. progress 100 then leads to the main menu on
      // the next update.
      readGameRecords();
      readSettings();
      progress++;
    }
    else {
      state = -1;
      progress = 0;
      if (hasSave) {
        menuCursor = 1;
      }
      else {
        menuCursor = 0;
      }
      System.gc();
    }
  }

  //更新保存对话框
  public void updateSaveDialog() {
    if (keyStates[12] && state != 60) {
      menuCursor = 0;
      returnState = state;
      state = 20;
      resetKeyStates();
      return;
    }

    // Direction codes choose the answer: pendingKey 3 sets 0 and pendingKey 2 sets 1.
    if (pendingKey == 3) {
      saveChoice = 0;
    }
    else if (pendingKey == 2) {
      saveChoice = 1;
    }
    if (loadPhase < 10) {
      // Select with 1 starts the operation by moving to phase 29. Select with 0 closes the dialog,
      // back to the room redraw when it was opened from play.
      if (keyStates[12] && 1 == saveChoice) {
        loadPhase = 29;
      }
      else if (keyStates[12] && 0 == saveChoice) {
        loadPhase = 0;
        if (menuOrigin == 10) {
          state = 15;
        }
        else {
          state = 20;
        }
      }
    }
    else if (loadPhase == 0x1d) {
      // Phase 29: a save fills the snapshots, writes both stores and sets hasSave. A load copies
      // the snapshot held in memory into the live game without reading the store again.
      if (isSaving) {
        saveSnapshot();
        writeGameRecords();
        writeSettings();
        hasSave = true;
      }
      else {
        restoreSnapshot();
        // Clearing latch 9 stops key 1 from reopening the load dialog until it is released.
        keyStates[9] = false;
      }
      // For a load, a paint during phase 28 still shows the loading box before the dialog closes.
      loadPhase = 0x1c;
    }
    else if (loadPhase == 0x1c) {
      // Phase 28: a save returns to play with icon 4, and a load goes through a room redraw with
      // icon 5.
      loadPhase = 0;
      if (isSaving) {
        if (menuOrigin == 20) {
          state = 20;
        }
        else {
          state = 10;
          attackCooldown = 10;
          targetIndex = 4;
        }
      }
      else {
        state = 15;
        attackCooldown = 10;
        targetIndex = 5;
      }
    }
    pendingKey = 5;
  }

  //加载片名
  public void loadTitleImages() {
    // Any key leaves the title for loading. The intro and title art is dropped and collected
    // before the menu images are created.
    if (keyStates[0]) {
      state = 50;
      try {
        images[0] = null;
        images[3] = null;
        images[4] = null;
        System.gc();
        images[5] = Image.createImage("/title3.png");
        images[6] = Image.createImage("/bg.png");
      }
      catch (Exception ex) {
      }
    }
    // Drops any direction pressed on the title.
    pendingKey = 5;
  }

  //菜单内容
  public void loadMenuText() {
    // Fills menuText for what paint is about to draw, based on menuLevel, state and menuCursor.
    if (menuLevel == 0) {
      if (state == -1) {
        menuText[0] = "开始游戏";
        menuText[1] = "继续游戏";
        menuText[2] = "游戏帮助";
        menuText[3] = "游戏设置";
        menuText[4] = "退出游戏";
        // The main-menu paint loop reads six slots, so slot 5 is blanked.
        menuText[5] = "";
      }
      else if (state == 20) {
        menuText[0] = "继续游戏";
        menuText[1] = "游戏帮助";
        menuText[2] = "游戏设置";
        menuText[3] = "回主菜单";
        menuText[4] = "";
        menuText[5] = "";
      }
    }
    else if (menuLevel == 1) {
      if (menuCursor == 3) {
        menuText[0] = "振动";
        menuText[1] = "音乐";
        menuText[2] = "";
        menuText[3] = "";
        menuText[4] = "";
        menuText[5] = "";
      }
      else if (menuCursor == 2) {
        // The help text runs in pages of five lines. pageIndex stops at 9, so the pages show slots
        // up to 49.
        menuText[0] = " 『游戏简介』";
        menuText[1] = "  在妖怪王国的宫殿里 ";
        menuText[2] = "  的宝石，守卫着王国";
        menuText[3] = "  的和平。人类和妖怪";
        menuText[4] = "  互相帮助，共同在这";
        menuText[5] = "  个世界里生活。可是";
        menuText[6] = "  有一天，一颗宝石却";
        menuText[7] = "  被偷走了,于是封存";
        menuText[8] = "  在宝石中的恶魔巴厘";
        menuText[9] = "  斯苏醒了。巴厘斯用";
        menuText[10] = " 魔力，使剩余的宝石";
        menuText[11] = "  不知飞向何方，妖怪";
        menuText[12] = "  之国彻底毁于一旦。";
        menuText[13] = "  安王后也被巴厘斯变";
        menuText[14] = "  成了三个妖怪，藏在";
        menuText[15] = "  某个地方。 而后巴";
        menuText[16] = "  厘斯在王国的处处布";
        menuText[17] = "  满了怪物，恐怖和绝";
        menuText[18] = "  望笼罩着人们。海德";
        menuText[19] = "  无法忍受，立志复兴";
        menuText[20] = "  王国。他集人们的希";
        menuText[21] = "  望于一身，只身一人";
        menuText[22] = "  去怪物出没的荒野进";
        menuText[23] = "  行挑战...";
        menuText[24] = " 『使用规则』";
        menuText[25] = "  本游戏目的是要玩家";
        menuText[26] = "  扮作勇士海德同怪物";
        menuText[27] = "  战斗，找出「三块宝";
        menuText[28] = "  石」和「３个妖精」，";
        menuText[29] = "  夺取大恶魔巴厘斯支";
        menuText[30] = "  配下的妖怪之国的和";
        menuText[31] = "  平。";
        menuText[32] = " 『操作说明』";
        menuText[33] = "  - 移动  方向键   ";
        menuText[34] = "  - 读出  1 键";
        menuText[35] = "  - 保存  2 键   ";
        menuText[36] = "  - 音乐 开/关 4 键";
        menuText[37] = "  - 振动 开/关  5 键";
        menuText[38] = "  - 攻击/防御 # 键";
        menuText[39] = "  - 进入密室 0键";
        menuText[40] = " 『 关于』 ";
        menuText[41] = "示例网-中国手机娱乐第一";
        menuText[42] = " 门户";
        menuText[43] = " 中国地区独家发行: ";
        menuText[44] = " www.publisher.example";
        menuText[45] = " 客服电话:010-00000000";
        menuText[46] = " service@publisher.example  ";
        menuText[47] = " 内容提供:  ";
        menuText[48] = " Example Studio Inc.  ";
        menuText[49] = "  ";
        menuText[50] = "  ";
        menuText[51] = "  ";
        menuText[52] = "  ";
        menuText[53] = "  ";
        menuText[54] = "";
        menuText[55] = "";
        menuText[56] = "";
      }
    }
    else if (menuLevel == 2) {
      if (menuCursor == 3) {
        // The two answers for the on/off choice, in confirmChoice order.
        menuText[0] = "有效";
        menuText[1] = "无效";
        menuText[2] = "";
        menuText[3] = "";
        menuText[4] = "";
      }
    }
  }

  //绘制裁剪图像
  private void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
    // Shows the width by height window of the image that starts at srcX,srcY, at x,y, by clipping
    // and shifting the image. The clip is then reset to the 128 by 128 area, replacing any earlier
    // clip.
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, 0);
    graphics.setClip(0, 0, 0x80, 0x80);
  }

}
