/*
 * Runs a photo quiz on an MIDP canvas. A game-loop thread in run() turns the last key action into
 * cursor moves and screen changes, counts down the answer timer and then repaints through gPaint.
 * The current screen is an int in menu; setMenu swaps per-screen images in and out using bit masks
 * from the resource file and resets cursor, scroll and timer state. initialize must run first: it
 * reads questions, texts, layout ints, embedded images and the bitmap-font table, and gPaint draws
 * nothing until it sets loaded. Scores, attempts, hints and used questions are kept per player in
 * arrays sized PLAYER_COUNT.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class QuizScreen extends BaseCanvas implements Runnable
{
	private PhotoQuiz quiz;

	// Actions
	private int action;
	/**
	 * Set by keyReleased from the same mapping as action.
	 */
	private int releasedAction;
	/**
	 * Seeded from the clock; randomIndex uses it to pick the starting question and the answer
	 * rotation.
	 */
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Starts at -1, so the first setMenu call treats no image as belonging to an old screen and
	 * loads everything the new screen needs.
	 */
	private int menu = -1;
	/**
	 * Can be -1 for a moment after loadNextQuestion, until setMenu sets it back to 0.
	 */
	private int cursor = 0; // cursor, position in a list
	private int itemCount = 0; // number of items in a menu
	/**
	 * setMenu sets this to 100. Intro, help and about count it down as a slide-in. The other
	 * screens zero it on their first paint, and gPaint skips drawing once it is 0 and needsRepaint
	 * is false.
	 */
	private int scrollOffset = 0;
	private int pauseCursor;
	private int pauseItemCount;
	/**
	 * Set by drawScrollList when rows do not fit. While it is true, the cursor stops at the ends
	 * of the list instead of wrapping.
	 */
	private boolean scrollable = false;
	private static final int ACTION_0 = 0;
	private static final int ACTION_1 = Canvas.UP;
	private static final int ACTION_2 = Canvas.LEFT;
	private static final int ACTION_3 = 3;
	private static final int ACTION_4 = 4;
	private static final int ACTION_5 = Canvas.RIGHT;
	private static final int ACTION_6 = Canvas.DOWN;
	private static final int ACTION_7 = 7;
	private static final int ACTION_8 = Canvas.FIRE;
	private static final int ACTION_9 = 9;
	private static final int ACTION_10 = 10;
	private static final int ACTION_11 = 11;
	private static final int ACTION_12 = 12;
	private static final int ACTION_13 = 13;

	// Screens
	private static final int SCREEN_INTRO = 0;
	/**
	 * Each screen number is also a bit position in the image masks in imageFlags: screen 2
	 * (SCREEN_QUIZ) tests bit value 4.
	 */
	private static final int SCREEN_MENU = 1;
	private static final int SCREEN_QUIZ = 2;
	private static final int SCREEN_PLAYERS = 3;
	private static final int SCREEN_CORRECT = 4;
	private static final int SCREEN_ABOUT = 5;
	private static final int SCREEN_HELP = 6;
	private static final int SCREEN_TURN = 7;
	private static final int SCREEN_RANKING = 8;
	private static final int SCREEN_NEXT = 9;
	private static final int SCREEN_REVIEW = 10;
	/**
	 * Wrong answers open SCREEN_RESULT + attempts, so one attempt gives SCREEN_ANSWER (12) and two
	 * give SCREEN_FEEDBACK (13).
	 */
	private static final int SCREEN_RESULT = 11;
	private static final int SCREEN_ANSWER = 12;
	private static final int SCREEN_FEEDBACK = 13;
	private static final int SCREEN_END = 14;

	// Resources.
	private Image images[];
	/**
	 * Number of images: imageFlags has 22 extra layout ints after the flags, and initialize
	 * subtracts them.
	 */
	private int imageCount;
	boolean paused; // is game paused
	/**
	 * While true, keyPressed checks keys against a fixed four-key sequence before mapping them.
	 */
	boolean codeEntryActive;
	boolean loaded = false; // are resources loaded
	boolean busy = false;
	/**
	 * Cleared at the end of gPaint. Set by setMenu, by any key action in run, and by gPaint itself
	 * while the quiz timer text changes or text overflows.
	 */
	boolean needsRepaint = true;
	/**
	 * Once set it stays true until loadNextQuestion clears it, so the quiz screen repaints every
	 * frame to scroll long lines.
	 */
	boolean overflowed = false; // is true if text > screen size
	private int wrongSoundId;
	private int failSoundId;
	/**
	 * Zero means no timer. An answer is judged, the time is stored, and run fakes a confirm key
	 * once AUTO_ADVANCE_DELAY has passed.
	 */
	long timerStart; // is used to display the screen for some time
	/**
	 * Milliseconds, compared against System.currentTimeMillis.
	 */
	private static final long AUTO_ADVANCE_DELAY = 3000;

	// Quiz
	private static final int PLAYER_COUNT = 5;
	/**
	 * A question record splits into up to six texts: slots 0 and 1 are the two question lines, and
	 * slots 2 to 5 are the four answers, answer 0 being the correct one.
	 */
	private static final int ANSWER_SLOTS = 6;
	private String questionText[] = new String[ANSWER_SLOTS];
	/**
	 * One byte record per question, with its fields separated by '|'.
	 */
	private byte questionData[][];
	/**
	 * Indexed [player][question]. A true entry means that player has already been given that
	 * question.
	 */
	private boolean usedQuestions[][];
	private int questionCount;
	private int answeredCount[] = new int[PLAYER_COUNT]; // number of questions given to each player
	/**
	 * Also names the photo loaded into images[14], as /figu plus (101 + currentQuestion).
	 */
	private int currentQuestion;
	/**
	 * Maps each on-screen answer slot to an answer index. Index 0 is correct, and indices 0 and 1
	 * stay visible while a hint is active.
	 */
	private int answerOrder[] = new int[4];
	// Layout, positions where items to be drawn.
	private int marginX;
	private int marginY;
	private int hudLeftX;
	private int hudY;
	private int hudSpacing;
	private int scoreX;
	private int scoreY;
	private int countX;
	private int countY;
	private int pageX;
	private int pageY;
	private int percentX;
	private int percentY;
	private int fontHeight;
	private int rowHeight;
	/**
	 * Becomes itemCount whenever SCREEN_NEXT is opened; initialize sets it to 0.
	 */
	private int savedItem;
	/**
	 * Animation clock for long lines. The quiz paint advances it by 2 up to 100 and then wraps it
	 * to 0. Lines hold still up to 30, slide left between 30 and 70, and stay fully shifted above
	 * 70.
	 */
	private int scrollStep;

	// Game
	private int lastChoices[] = new int[PLAYER_COUNT];
	private int scores[] = new int[PLAYER_COUNT];
	/**
	 * Also forced to 2 when the player has no questions left, so advanceToFreePlayer skips that
	 * player.
	 */
	private int attempts[] = new int[PLAYER_COUNT]; // if <2 the players may answer
	/**
	 * At most 2 per player per game, enforced by useHint. The status bar draws one icon per slot.
	 */
	private int hintsUsed[] = new int[PLAYER_COUNT];
	/**
	 * Counts loop ticks down from TIME_LIMIT. The status bar shows (timeLeft + 9) / 10, so 150
	 * shows 15 and 1 shows 1.
	 */
	private int timeLeft; // time left to answer
	/**
	 * Ranges from 1 to 5: the main menu sets 1, and the players menu sets 2 + cursor.
	 */
	private int playerCount = 1;
	private int currentPlayer = 0;
	private boolean answeredCorrectly;
	/**
	 * Set by loadNextQuestion when a player has answered every question. It sends the end of a
	 * game to SCREEN_REVIEW instead of SCREEN_INTRO.
	 */
	private boolean allQuestionsUsed;
	/**
	 * True after a hint for the current question: answer slots holding indices 2 and 3 are hidden,
	 * and a correct answer scores 5 instead of 10.
	 */
	private boolean hintActive;
	// constants
	private static final int TIME_LIMIT = 150; // time limit to answer, in game loop ticks
	// game mode
	private static final int MODE_NORMAL = 0;
	private static final int MODE_HINT = 1;
	private static final int MODE_REVEAL = 2;
	// Menu items
	private static final int ITEM_KIND_0 = 0;
	private static final int ITEM_KIND_1 = 1;
	private static final int ITEM_KIND_2 = 2;
	private static final int ITEM_KIND_3 = 3;
	/**
	 * Indices are fixed by the code: the main menu uses texts[0..4], the player choices
	 * texts[6..10], the pause items texts[27] onward, and each row of glyph characters texts[16]
	 * onward.
	 */
	private String texts[]; // texts in loaded order
	private String imageNames[]; // file names of images
	private String aboutLines[];
	private String helpLines[];
	// per-image flags (0 = image stored in the resource file, else a bit mask of the menus that need it),
	// followed by layout values
	private int imageFlags[];
	/**
	 * [1] is the number of glyph rows, [2] is the y of the first row and [3] is the glyph height
	 * minus one. From index 4 on come the rightmost x of each glyph, in the order of the row
	 * strings.
	 */
	private int glyphData[];
	/**
	 * Indexed by character code, each entry holds {x on the font sheet, y on the font sheet,
	 * width}.
	 */
	private byte glyphTable[][];
	/**
	 * drawText divides the pen offset by this and resets it to 1 if it is 0, so the division can
	 * never be by zero.
	 */
	private int glyphScale = 1;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	boolean noAnims = false;
	/**
	 * Position reached in the key sequence; set to -1 once the sequence completes.
	 */
	int codeIndex;
	long lastTime = 0L;

	/**
	 * Maps a key code to a game action: UP, LEFT, RIGHT, DOWN, FIRE,
	 * keyCodeA (21) for the left soft key and keyCodeB (22) for the right soft key.
	 */
	int mapKey(int key)
	{
		// Number keys
		switch (key)
		{
			// Number keys work as a keypad: 2, 4, 6 and 8 move, 5 fires, and 1 and 3 act as the
			// left and right soft keys (keyCodeA and keyCodeB).
			case KEY_NUM1:
				return keyCodeA;
			case KEY_NUM2:
				return Canvas.UP;
			case KEY_NUM3:
				return keyCodeB;
			case KEY_NUM4:
				return Canvas.LEFT;
			case KEY_NUM5:
				return Canvas.FIRE;
			case KEY_NUM6:
				return Canvas.RIGHT;
			case KEY_NUM8:
				return Canvas.DOWN;
			default:
				// Standard game actions
				try
				{
					// getGameAction throws IllegalArgumentException for codes that are not valid
					// keys, so the empty catch lets the lookup fall through to the next mapping.
					switch (getGameAction(key))
					{
						case Canvas.UP:
							return Canvas.UP;
						case Canvas.LEFT:
							return Canvas.LEFT;
						case Canvas.RIGHT:
							return Canvas.RIGHT;
						case Canvas.DOWN:
							return Canvas.DOWN;
						case Canvas.FIRE:
							return Canvas.FIRE;
					}
				}
				catch (Exception e)
				{
				}
				// Codes that already are actions
				switch (key)
				{
					// A code equal to an action value, or to keyCodeA or keyCodeB, is taken as that
					// action.
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.FIRE:
					case keyCodeA:
					case keyCodeB:
						return key;
					default:
						try
						{
							// Keys that the platform reports as GAME_A or GAME_B act as the left
							// and right soft keys.
							switch (getGameAction(key))
							{
								case Canvas.GAME_A:
									return keyCodeA;
								case Canvas.GAME_B:
									return keyCodeB;
							}
						}
						catch (Exception e2)
						{
						}
						// Negative codes used by some handsets
						switch (key)
						{
							case -22:
							case -21:
							case -8:
							case -5:
							case -2:
							case -1:
								// Negating yields the matching action: with UP = 1, LEFT = 2,
								// RIGHT = 5, DOWN = 6 and FIRE = 8, key -2 becomes LEFT, -8
								// becomes FIRE and -21 becomes 21.
								return -key;
							default:
								// Soft keys
								switch (key)
								{
									// These run only after the negated codes above, so -5 and -8
									// never reach here. Codes matched nowhere are returned
									// unchanged.
									case -7:
										return keyCodeB;
									case -6:
										return keyCodeA;
									default:
										return key;
								}
						}
				}
		}
	}

	/**
	 * When code entry is on, each key that matches the next entry of the sequence is consumed
	 * without producing an action. The final match calls quiz.initialize and sets codeIndex to -1.
	 * Any mismatch, including the first key after completion, sets codeIndex back to 0, and that
	 * key is then mapped as normal.
	 */
	public final void keyPressed(int keyCode)
	{
		if (codeEntryActive)
		{
			final int[] secretCode = {KEY_NUM2, KEY_NUM3, KEY_NUM1, KEY_NUM0};
			if (codeIndex >= 0 && secretCode[codeIndex++] == keyCode)
			{
				if (codeIndex == secretCode.length)
				{
					quiz.initialize();
					codeIndex = -1;
					return;
				}
				return;
			}
			else
			{
				codeIndex = 0;
			}
		}
		// Only the latest press is kept. run reads it once per frame and then clears it, so two
		// presses within one frame produce a single action.
		action = mapKey(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		releasedAction = mapKey(keyCode);
	}

	/**
	 * Opening the pause menu when the canvas is hidden also stops the answer countdown, because
	 * run skips the timer while paused.
	 */
	public final void hideNotify()
	{
		paused = true;
		needsRepaint = true;
		pauseGame();
	}

	public QuizScreen(PhotoQuiz quiz)
	{
		this.quiz = quiz;
	}
	
	void logStep(String s)
	{
	}

	/**
	 * The reader returns sections one after another, so the order of these reads must follow the
	 * layout of the two resource files. Any exception ends loading with loaded still false, and
	 * gPaint then draws nothing.
	 */
	void initialize()
	{
		try
		{
			logStep("Init");
			loaded = false;
			reader.openResource("/dom.tmr");
			logStep("OpenDom");
			// read the questions
			questionData = reader.readByteArrays();
			logStep("Songs");
			questionCount = questionData.length;
			// Sized by the number of question records, which is why resetAnswers and
			// loadNextQuestion can index it by questionCount.
			usedQuestions = new boolean[PLAYER_COUNT][questionCount];
			for (int i = 0; i < PLAYER_COUNT; i++)
			{
				for (int j = 0; j < questionCount; j++)
				{
					usedQuestions[i][j] = false;
				}
				answeredCount[i] = 0;
			}
			allQuestionsUsed = false;
			reader.openResource("/main.tmr");
			logStep("OpenRes");
			texts = reader.readStrings();
			imageFlags = reader.readInts();
			imageNames = reader.readStrings();
			// The 22 trailing ints are 14 named layout values plus 8 label positions, x and y for
			// up to 4 labels, read by drawStatusBar at offsets 14 to 21.
			imageCount = imageFlags.length - 22;
			images = new Image[imageCount + 1];

			hudLeftX = imageFlags[imageCount + 0];
			hudY = imageFlags[imageCount + 1];
			hudSpacing = imageFlags[imageCount + 2];
			scoreX = imageFlags[imageCount + 3];
			scoreY = imageFlags[imageCount + 4];
			percentX = imageFlags[imageCount + 5];
			percentY = imageFlags[imageCount + 6];
			countX = imageFlags[imageCount + 7];
			countY = imageFlags[imageCount + 8];
			pageX = imageFlags[imageCount + 9];
			pageY = imageFlags[imageCount + 10];
			marginX = imageFlags[imageCount + 11];
			marginY = imageFlags[imageCount + 12];
			rowHeight = imageFlags[imageCount + 13];
			logStep("Ints");
			// Images with flag 0 are stored in this resource in index order. The others are
			// created from imageNames by setMenu when a screen needs them.
			for (int i = 0; i < imageCount; ++i)
			{
				if (imageFlags[i] == 0)
				{
					byte[] b = reader.readBytes();
					images[i] = Image.createImage(b, 0, b.length);
				}
			}
			logStep("Graphics");
			// Read after the images and texts because buildGlyphTable uses texts[16] onward.
			glyphData = reader.readInts(); // last for building font array
			fontHeight = buildGlyphTable();
			savedItem = 0;
			logStep("Font");
			aboutLines = reader.readStrings();
			helpLines = reader.readStrings();
			logStep("Texts");
			// close stream but do not null reader.
			reader.closeStream();
			System.gc();
			logStep("CloseRes");
			// Sets the intro screen and loads its images before loaded lets gPaint run.
			setMenu(SCREEN_INTRO);
			loaded = true;
			logStep("ChangeMenu");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Each row string texts[16 + row] lists the characters laid left to right on one row of the
	 * font sheet. Their right edges come from glyphData. For example, if the first two edges are 5
	 * and 11, the first character gets x 0 and width 6, and the second gets x 6 and width 6. Rows
	 * step down by glyphData[3] + 1, which is also returned as the font height.
	 */
	int buildGlyphTable()
	{
		int y = glyphData[2];
		int glyphSpace = glyphData[3] + 1;
		glyphTable = new byte[256][3];
		int i = 0;
		int imageX;
		int len;
		int ptr;
		int glyphIndx = 4;
		for (ptr = 0; ptr < glyphData[1]; ++ptr)
		{
			byte[] arr = texts[16 + ptr].getBytes();
			for (i = 0, imageX = -1; i < arr.length; ++i, ++glyphIndx)
			{
				glyphTable[arr[i]][0] = (byte) (imageX + 1);
				glyphTable[arr[i]][1] = (byte) y;
				len = glyphData[glyphIndx] - imageX;
				glyphTable[arr[i]][2] = (byte) len;
				imageX = glyphData[glyphIndx];
			}
			y += glyphSpace;
		}
		return glyphData[3] + 1;
	}

	/**
	 * Works in two passes so images dropped for the old screen can be collected before new ones
	 * are created. For example, an image with flag 6 (bits 1 and 2) stays loaded when moving from
	 * screen 1 to 2, and is dropped when moving from 2 to 0.
	 */
	void setMenu(int newMenu)
	{
		int oldUnused = 1, newUnused = 1;
		try
		{
			// Bit n of a nonzero flag marks an image as needed on screen n; oldUnused and newUnused
			// are 0 when the old and the new screen need it. This pass drops images needed only by
			// the old screen.
			for (int i = 0; i < imageCount; ++i)
			{
				if (imageFlags[i] != 0)
				{
					if (this.menu >= 0)
					{
						oldUnused = (imageFlags[i] & 1 << this.menu) != 0 ? 0 : 1;
					}
					if (newMenu >= 0)
					{
						newUnused = (imageFlags[i] & 1 << newMenu) != 0 ? 0 : 1;
					}
					if (oldUnused != newUnused && oldUnused == 0)
					{
						images[i] = null;
					}
				}
			}

			System.gc();
			for (int i = 0; i < imageCount; ++i)
			{
				if (imageFlags[i] != 0)
				{
					if (this.menu >= 0)
					{
						oldUnused = (imageFlags[i] & 1 << this.menu) != 0 ? 0 : 1;
					}
					if (newMenu >= 0)
					{
						newUnused = (imageFlags[i] & 1 << newMenu) != 0 ? 0 : 1;
					}
					if (oldUnused != newUnused && newUnused == 0)
					{
						// Only images needed by the new screen but not by the old one are created
						// here. Images both screens need are kept as they are.
						images[i] = Image.createImage(imageNames[i]);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		this.menu = newMenu;
		cursor = 0;
		// Starts the slide-in animation that intro, help and about count down.
		scrollOffset = 100;
		scrollStep = 0;
		scrollable = false;
		timerStart = 0;
		needsRepaint = true;
		hintActive = false;
		logStep("ChangeMenu " + menu);
		// SCREEN_TURN keeps the previous itemCount, and scrolling lists overwrite itemCount
		// when drawn.
		switch (menu)
		{
			// Different menus have different types of positions,
			// items, etc.
			case SCREEN_MENU:
				itemCount = 5;
				break;
			case SCREEN_INTRO:
				itemCount = 0;
				break;
			case SCREEN_QUIZ:
				itemCount = 4;
				break;
			case SCREEN_PLAYERS:
				itemCount = 5;
				break;
			case SCREEN_ABOUT:
				itemCount = 0;
				break;
			case SCREEN_CORRECT:
			case SCREEN_RESULT:
			case SCREEN_ANSWER:
			case SCREEN_FEEDBACK:
				itemCount = 0;
				break;
			case SCREEN_RANKING:
				itemCount = 0;
				break;
			case SCREEN_HELP:
				itemCount = 0;
				break;
			case SCREEN_REVIEW:
				itemCount = 0;
				break;
			case SCREEN_NEXT:
				itemCount = savedItem;
				break;
		}
	}

	// reset all players for a new game
	void resetAnswers()
	{
		for (int j = 0; j < PLAYER_COUNT; j++)
		{
			scores[j] = 0;
			attempts[j] = 0;
			hintsUsed[j] = 0;
			for (int i = 0; i < questionCount; i++)
			{
				usedQuestions[j][i] = false;
			}
			answeredCount[j] = 0;
		}
		allQuestionsUsed = false;
		currentPlayer = 0;
	}

	/**
	 * Sums the glyphTable widths of each character, the same advance drawText uses, so the result
	 * matches the drawn width.
	 */
	private int measureText(String text)
	{
		if (text == null)
		{
			return 0;
		}
		int x = 0;
		for (int i = 0; i < text.length(); i++)
		{
			x += glyphTable[text.charAt(i)][2];
		}
		return x;
	}

	// Draws text with the bitmap font, one clipped glyph at a time.
	// Returns the width of the text.
	private int drawText(String text, boolean inverted, boolean centered, int x, int y, Graphics g)
	{
		if (text == null)
		{
			return 0;
		}
		int textwidth = measureText(text);
		int fontImage;
		if (inverted)
		{
			fontImage = 8;
		}
		else
		{
			fontImage = 7;
		}
		if (centered)
		{
			x = x - (textwidth >> 1);
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (glyphScale == 0)
		{
			glyphScale = 1;
		}
		for (int offset = 0, i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// Clips to one glyph, then draws the whole font sheet shifted so that glyph lands at
			// the pen. For example, a glyph at sheet position (12, 20) drawn at pen x 30 places
			// the sheet at x 18 and y (y + 1 - 20).
			g.setClip(x + offset / glyphScale, y + 1, glyphTable[ch][2], fontHeight - 1);
			g.drawImage(images[fontImage], x + offset / glyphScale - glyphTable[ch][0], y + 1 - glyphTable[ch][1], 0);
			offset += glyphTable[ch][2];
		}
		// Restoring the clip matters because callers such as drawOptions take g.getClipWidth() as
		// the screen width.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return textwidth;
	}

	/**
	 * Draws lines of text as one menu item, with a box when selected or highlighted.
	 * Lines wider than the screen scroll horizontally and set "overflowed".
	 */
	private int drawOptions(String[] items, boolean selected, boolean highlighted, boolean centered, int x, int y, Graphics g)
	{
		int maxWidth = g.getClipWidth();

		int size = items.length;
		int[] widths = new int[size];
		for (int i = 0; i < size; i++)
		{
			// line width
			widths[i] = measureText(items[i]);
		}
		if (selected)
		{
			g.setColor(0x13891A);
			// The box covers all lines of the item: rowHeight times the number of lines.
			g.drawRect(0, y, maxWidth, rowHeight * size);
			g.setColor(0x27AB19);
			g.fillRect(0, y + 1, maxWidth, rowHeight * size - 1);
		}
		else if (highlighted)
		{
			g.setColor(0x0C6703);
			g.fillRect(0, y, maxWidth, rowHeight * size);
		}

		for (int i = 0; i < size; i++)
		{
			if (items[i].length() > 0)
			{
				if (centered)
				{
					drawText(items[i], true, centered, x, y + (rowHeight - fontHeight >> 1) + rowHeight * i, g);
				}
				else 
				{
					if (x + widths[i] > maxWidth - x * 2 && size>1) // .. x*2, the "x" is for right-hand margin
					{
						overflowed = true;
					}
					// Slides the line left by how far it overflows, in step with scrollStep. For
					// example, with 40 pixels outside and scrollStep 50, it shifts by 40 * 20 / 40
					// = 20 pixels.
					if (x + widths[i] > maxWidth - x * 2 && scrollStep > 30 && size>1)
					{
						int outside = x + widths[i] - (maxWidth - x * 2);
						if (scrollStep > 70)
							drawText(items[i], true, centered, x + marginX - outside, y + (rowHeight - fontHeight >> 1) + rowHeight * i, g);
						else 
							drawText(items[i], true, centered, x + marginX - (outside * (scrollStep - 30) / 40), y + (rowHeight - fontHeight >> 1) + rowHeight * i, g);
					}
					else
					{
						drawText(items[i], true, centered, x + marginX, y + (rowHeight - fontHeight >> 1) + rowHeight * i, g);
					}
				}
			}
		}
		// Returns the y just below the item so callers can stack items.
		return y + rowHeight * size;
	}

	/**
	 * Draws a centred header above y, then rows starting from item cursor, so the cursor acts as
	 * the scroll position. When the list is taller than height, itemCount becomes the number of
	 * scroll positions. For example, with rowHeight 10, marginY 0, 12 items and height 60,
	 * itemCount is 7 and 6 rows show, and cursor 6 shows items 6 to 11.
	 */
	private int drawScrollList(String header, String[] items, int x, int y, int height, Graphics g)
	{
		int width = g.getClipWidth();
		int size = items.length;
		int listHeight = rowHeight * size + marginY;
		if (listHeight > height) // needs scrolling
		{
			if (!paused)
			{
				itemCount = (listHeight - height) / rowHeight + 1;
			}
			size = (height - marginY) / rowHeight;
			scrollable = true;
		}
		drawText(header, false, true, (width >> 1), y - rowHeight + 1 - marginY, g);
		for (int i = 0; i < size; i++)
		{
			// Marker strings are drawn as images 6 and 2, centred on x, instead of as text.
			if (items[i + cursor].compareTo("##1##") == 0)
			{
				g.drawImage(images[6], x - (images[6].getWidth() >> 1), y + rowHeight * i + marginY, 0);
			}
			else if (items[i + cursor].compareTo("##2##") == 0)
			{
				g.drawImage(images[2], x - (images[2].getWidth() >> 1), y + rowHeight * i + marginY, 0);
			}
			else
			{
				drawText(items[i + cursor], true, true, x, y + rowHeight * i + marginY, g);
			}
		}
		return y + rowHeight * size;
	}

	/**
	 * Returns the y of the next row.
	 */
	private int drawTextLine(String text, boolean inverted, boolean centered, int x, int y, Graphics g)
	{
		drawText(text, inverted, centered, x, y, g);
		return y + rowHeight;
	}

	/**
	 * Used by game
	 * Draws the status bar with score, hints left, time, question count and player number
	 */
	private int drawStatusBar(int x, int y, Graphics g)
	{
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		drawImageSafe(images[5], (width - images[5].getWidth() >> 1) + x, y, g);
		// The player label (a fourth label) is drawn only in multi-player games. Label positions
		// come from the layout tail of imageFlags.
		for (int i = 0; i < (playerCount > 1 ? 4 : 3); i++)
		{
			drawText(texts[11 + i], true, false, imageFlags[imageCount + 14 + i * 2], y + imageFlags[imageCount + 15 + i * 2], g);
		}
		drawText("" + scores[currentPlayer], false, true, scoreX, y + scoreY, g);

		// Used hints show icon 13 in the right-hand slots and unused ones show icon 12 from the
		// left. With one hint used, slot 1 gets 13 and slot 0 gets 12.
		for (int i = 2 - hintsUsed[currentPlayer]; i < 2; i++)
		{
			drawImageSafe(images[13], hudLeftX + i * hudSpacing, height - hudY, g);
		}
		for (int i = 0; i < 2 - hintsUsed[currentPlayer]; i++)
		{
			drawImageSafe(images[12], hudLeftX + i * hudSpacing, height - hudY, g);
		}
		drawText("" + ((timeLeft + 9) / 10), false, true, percentX, y + percentY, g);
		drawText("" + answeredCount[currentPlayer], false, true, countX, y + countY, g);
		if (playerCount > 1)
		{
			drawText("" + (currentPlayer + 1), false, true, pageX, y + pageY, g);
		}

		// Returns the y under the status bar image.
		return y + images[5].getHeight();
	}

	/**
	 * @return y of background
	 */
	private int drawBackground(int style, int screenWidth, int screenHeight, Graphics g)
	{
		int bgheight = 0;
		int bgstart = 0;
		int bgcolor = 0;
		int forecolor = 0;
		if (style == 1)
		{
			bgheight = images[3].getHeight() + images[4].getHeight();
			bgcolor = 0;
			forecolor = 0;
			bgstart = screenHeight - bgheight;
		}
		else if (style == 2)
		{
			bgheight = images[3].getHeight() + images[1].getHeight();
			bgcolor = 0;
			forecolor = 0;
			bgstart = screenHeight - bgheight;
		}
		else if (style == 0)
		{
			bgheight = images[0].getHeight();
			if (imageNames[0].charAt(5) == '2')
			{
				bgcolor = 0;
				forecolor = 0;
			}
			else if (imageNames[0].charAt(5) == '3')
			{
				bgcolor = 0;
				forecolor = 0;
			}
			else if (imageNames[0].charAt(5) == '4')
			{
				bgcolor = 0;
				forecolor = 0;
			}
			else
			{
				bgcolor = 0;
				forecolor = 0;
			}
			// Subtraction binds tighter than the shift, so this is (screenHeight - bgheight) / 2.
			bgstart = screenHeight - bgheight >> 1;
			if (bgstart < 0)
			{
				bgstart = 0;
			}
		}
		if (bgstart > 0)
		{
			g.setColor(bgcolor);
			g.fillRect(0, 0, screenWidth, bgstart);
		}
		if (bgstart + bgheight < screenHeight)
		{
			g.setColor(forecolor);
			g.fillRect(0, bgstart + bgheight, screenWidth, screenHeight - (bgstart + bgheight) + 1);
		}
		if (style == 1)
		{
			drawImageSafe(images[4], 0, bgstart + images[3].getHeight(), g);
			drawImageSafe(images[3], 0, bgstart, g);
		}
		else if (style == 2)
		{
			drawImageSafe(images[1], 0, bgstart + images[3].getHeight(), g);
			drawImageSafe(images[3], 0, bgstart, g);
			if (bgstart < 0)
			{
				bgstart = 0;
			}
			drawImageSafe(images[5], screenWidth - images[5].getWidth() >> 1, bgstart, g);
			bgstart += images[5].getHeight();
		}
		else if (style == 0)
		{
			drawImageSafe(images[0], 0, bgstart, g);
		}
		return bgstart;
	}

	// MAIN PAINT LOOP.
	public void gPaint(Graphics g)
	{
		int screenWidth = g.getClipWidth();
		int screenHeight = g.getClipHeight();
		if (!loaded)
		{
			return;
		}
		if (menu == SCREEN_QUIZ)
		{
			// True when timeLeft is a multiple of 10, which is where the shown seconds change: 140
			// shows 14 and 141 shows 15.
			if ((timeLeft + 9) % 10 == 9) // each 10 ticks the timer text changes
			{
				needsRepaint = true;
			}
			if (overflowed) // force repaint to scroll
			{
				needsRepaint = true;
			}
		}
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
		// Nothing has changed and no animation is running, so the previous frame is left on
		// screen.
		if (scrollOffset <= 0 && !needsRepaint)
		{
			return;
		}
		switch (menu)
		{
			case SCREEN_TURN:
				scrollOffset = 0;
				int contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				String[] tmpLines = new String[1];
				tmpLines[0] = texts[22];
				drawScrollList(texts[21] + (currentPlayer + 1), tmpLines, screenWidth >> 1, contentHeight, screenHeight, g);
				break;
			case SCREEN_RANKING:
				scrollOffset = 0;
				contentHeight = drawBackground(1, screenWidth, screenHeight, g);
				if (contentHeight < 0)
				{
					contentHeight = 0;
				}
				drawImageSafe(images[5], (screenWidth - images[5].getWidth()) >> 1, contentHeight, g);
				contentHeight += images[5].getHeight();
				contentHeight += marginY;
				// player indices
				int[] ranks = new int[playerCount];
				for (int i = 0; i < playerCount; i++)
				{
					ranks[i] = i;
				}
				// bubble sort list of players by score
				for (int i = 0; i < playerCount; i++)
				{
					for (int j = 0; j < playerCount - i - 1; j++)
					{
						if (scores[ranks[j]] < scores[ranks[j + 1]])
						{
							int tmp = ranks[j];
							ranks[j] = ranks[j + 1];
							ranks[j + 1] = tmp;
						}
					}
				}
				String[] item = new String[1];
				drawText(texts[15], false, true, screenWidth >> 1, contentHeight - marginY - rowHeight, g);
				for (int i = 0; i < playerCount; i++)
				{
					item[0] = "" + scores[ranks[i]] + texts[23] + texts[21] + (ranks[i] + 1);
					drawOptions(item, false, false, false, marginX, contentHeight + i * rowHeight, g);
				}
				break;
			case SCREEN_NEXT:
				scrollOffset = 0;
				contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				item = new String[1];
				item[0] = texts[21] + (currentPlayer + 1);
				int y = drawOptions(item, false, false, true, screenWidth >> 1, contentHeight - marginY - rowHeight, g);
				contentHeight = y + marginY;
				item[0] = texts[24];
				drawOptions(item, true, false, true, screenWidth >> 1, contentHeight + marginY, g);
				break;
			case SCREEN_INTRO:
			{
				// The intro fades out by 4 per frame. run switches to the main menu once the
				// offset is below 3, so from 100 this takes about 25 frames.
				if (scrollOffset > 0)
				{
					scrollOffset -= 4;
				}
				drawBackground(0, screenWidth, screenHeight, g);
			}
			break;
			case SCREEN_MENU:
			{
				scrollOffset = 0;
				contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				drawText(texts[24], false, true, screenWidth >> 1, contentHeight - marginY - rowHeight - fontHeight, g);

				drawTextLine(texts[25], false, true, screenWidth >> 1, contentHeight - marginY - rowHeight, g);
				// The gap between items, capped at one row. For example, a 180-pixel screen with 5
				// items gives (160 - 36) / 7 = 17.
				int spacing = ((screenHeight * 8 / 9) - (screenHeight / 5)) / (itemCount + 2);
				if (spacing > rowHeight)
				{
					spacing = rowHeight;
				}
				contentHeight += spacing;
				item = new String[1];
				for (int i = 0; i < itemCount; i++)
				{
					item[0] = texts[i];
					drawOptions(item, i == cursor, false, true, (screenWidth >> 1) + (scrollOffset * contentHeight / 50), contentHeight, g);
					contentHeight += spacing;
				}
			}
			break;
			case SCREEN_HELP:
			{
				if (scrollOffset > 0)
				{
					// Slides in by 20 per frame. The x offset is the square of scrollOffset / 10,
					// so it starts 100 pixels left and slows as it closes in (64, 36, 16, 4, 0).
					scrollOffset -= 20;
				}
				contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				int slide = scrollOffset / 10;
				drawScrollList(texts[3], helpLines, ((screenWidth >> 1) - (slide * slide)), contentHeight, screenHeight * 7 / 12, g);
			}
			break;
			case SCREEN_PLAYERS:
			{
				scrollOffset = 0;
				contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				drawTextLine(texts[1], false, true, screenWidth >> 1, contentHeight - marginY - rowHeight, g);
				int spacing = ((screenHeight * 8 / 9) - (screenHeight / 5)) / (itemCount + 2);
				if (spacing > rowHeight)
				{
					spacing = rowHeight;
				}
				contentHeight += spacing;
				item = new String[1];
				for (int i = 0; i < itemCount; i++)
				{
					item[0] = texts[6 + i];
					drawOptions(item, i == cursor, false, true, (screenWidth >> 1) + (scrollOffset * contentHeight / 50), contentHeight, g);
					contentHeight += spacing;
				}
			}
			break;
			case SCREEN_ABOUT:
			{
				if (scrollOffset > 0)
				{
					scrollOffset -= 20;
				}
				contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				int slide = scrollOffset / 10;
				drawScrollList(texts[2], aboutLines, ((screenWidth >> 1) - (slide * slide)), contentHeight, screenHeight * 7 / 12, g);
			}
			break;
			case SCREEN_QUIZ:
			{
				scrollOffset = 0;
				contentHeight = drawBackground(1, screenWidth, screenHeight, g);
				if (contentHeight < 0)
				{
					contentHeight = 0;
				}
				contentHeight = drawStatusBar(0, contentHeight, g);
				item = new String[2];
				item[0] = questionText[0];
				item[1] = questionText[1];
				int lowerY = drawOptions(item, false, false, false, marginX + (scrollOffset * contentHeight / 50), contentHeight + marginY, g) + marginY;
				// Answers start no higher than the top of the bottom image, even when the question
				// text is short.
				if (lowerY < screenHeight - images[4].getHeight())
				{
					lowerY = screenHeight - images[4].getHeight();
				}
				// calculate optimal between-item spacing
				int spacing = (screenHeight - lowerY) / (itemCount + 1);
				if (spacing > rowHeight)
				{
					spacing = rowHeight;
				}
				if (scrollOffset <= 0)
				{
					// Runs through 0 to 100 in steps of 2, a 51-frame cycle shared by every
					// overflowing line.
					scrollStep = scrollStep > 99 ? 0 : scrollStep + 2;
				}
				item = new String[1];
				for (int i = 0; i < itemCount; i++)
				{
					item[0] = questionText[answerOrder[i] + 2];
					// Hidden answers still advance lowerY, so visible answers keep their slot
					// positions.
					if (!hintActive || answerOrder[i] < 2)
					{
						int answerWidth = measureText(item[0]);
						// Measures against the space left of the question photo (image 14), which
						// is drawn at the right.
						if (marginX + images[12].getWidth() + answerWidth + 5 > screenWidth - images[14].getWidth() - marginX)
						{
							overflowed = true;
							int inpixels = (marginX + images[12].getWidth() + answerWidth + 5) - (screenWidth - images[14].getWidth() - marginX);
							if (scrollStep <= 30)
							{
								inpixels = 0;
							}
							else if (scrollStep <= 70)
							{
								inpixels = inpixels * (scrollStep - 30) / 40;
							}
							drawOptions(item, i == cursor, false, false, marginX + images[12].getWidth() + (scrollOffset * lowerY / 50) - inpixels, lowerY + ((images[12].getHeight() - rowHeight) >> 1), g);
						}
						else
						{
							drawOptions(item, i == cursor, false, false, marginX + images[12].getWidth() + (scrollOffset * lowerY / 50), lowerY + ((images[12].getHeight() - rowHeight) >> 1), g);
						}
						drawImageSafe(images[12], marginX + (scrollOffset * lowerY / 50), lowerY, g);
					}
					lowerY += spacing;
				}
				g.setColor(0xFFFFFF);
				g.drawRect(screenWidth - images[14].getWidth() - marginX - 1, contentHeight + marginY / 2 - 1, images[14].getWidth() + 1, images[14].getHeight() + 1);
				drawImageSafe(images[14], screenWidth - images[14].getWidth() - marginX, contentHeight + marginY / 2, g);

			}
			break;
			// Items 4, 11, 12, 13 are same in game.
			case SCREEN_CORRECT:
			case SCREEN_RESULT:
			case SCREEN_ANSWER:
			case SCREEN_FEEDBACK:
			{
				scrollOffset = 0;
				contentHeight = drawBackground(1, screenWidth, screenHeight, g);
				if (contentHeight < 0)
				{
					contentHeight = 0;
				}
				contentHeight = drawStatusBar(0, contentHeight, g);
				// Image 9 is shown after a correct answer, 10 after a first wrong answer and 11
				// after a second.
				int feedback = 9;
				if (!answeredCorrectly)
				{
					if (attempts[currentPlayer] == 1)
					{
						feedback = 10;
					}
					if (attempts[currentPlayer] == 2)
					{
						feedback = 11;
					}
				}
				// Centres the feedback image vertically, but never above the bottom of the status
				// bar.
				int freeSpace = screenHeight - images[feedback].getHeight();
				freeSpace >>= 1;
				if (freeSpace > contentHeight)
				{
					contentHeight = freeSpace;
				}
				drawImageSafe(images[feedback], screenWidth - images[feedback].getWidth() >> 1, contentHeight, g);

				contentHeight += images[feedback].getHeight();
				int feedbackextra = -1;
				if (!answeredCorrectly)
				{
				}
				if (feedbackextra >= 0)
				{
					if (contentHeight + images[feedbackextra].getHeight() < screenHeight)
					{
						drawImageSafe(images[feedbackextra], screenWidth - images[feedbackextra].getWidth() >> 1, screenHeight - images[feedbackextra].getHeight(), g);
					}
					else
					{
						drawImageSafe(images[feedbackextra], screenWidth - images[feedbackextra].getWidth() >> 1, contentHeight, g);
					}
				}
			}
			break;
			case SCREEN_REVIEW:
			{
				scrollOffset = 0;
				contentHeight = drawBackground(2, screenWidth, screenHeight, g);
				item = new String[4];
				item[0] = texts[32];
				item[1] = texts[33];
				item[2] = texts[34];
				item[3] = texts[35];
				drawScrollList(texts[31], item, screenWidth >> 1, contentHeight, screenHeight, g);
			}
			break;
		}
		if (paused)
		{
			g.setColor(0x0C6703);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int spacing = rowHeight;
			// Centres the pause items with two extra rows of room, so image 2 can be drawn one row
			// below them.
			int y = (screenHeight - (pauseItemCount + 2) * spacing) >> 1;
			int x = screenWidth >> 1;
			String[] item = new String[1];
			for (int i = 0; i < pauseItemCount; i++)
			{
				item[0] = texts[27 + i % pauseItemCount];
				drawOptions(item, i == pauseCursor, true, true, x, y, g);
				y += spacing;
			}
			g.drawImage(images[2], (screenWidth - images[2].getWidth()) >> 1, y + spacing, 0);
		}

		needsRepaint = false; // everything painted, ok
	}

	/**
	 * The pause menu always has two items: resume, and resume-then-ranking.
	 */
	void pauseGame()
	{
		paused = true;
		pauseCursor = 0;
		pauseItemCount = 2;
	}

	void resumeGame()
	{
		paused = false;
	}

	/**
	 * Game loop: handles the input for the pause menu or the current menu,
	 * counts down the answer time and repaints.
	 */
	public void run()
	{
		while (true)
		{
			try
			{
				// The loop waits, applies the pending action, runs per-screen timers, then
				// repaints synchronously; key handlers only store actions.
				reader.throttleFrame(0);
				if (paused)
				{
					// Pause-menu navigation wraps in both directions.
					if (action == Canvas.UP)
					{
						pauseCursor--;
						if (pauseCursor < 0)
						{
							pauseCursor = pauseItemCount - 1;
						}
						if (pauseCursor < 0)
						{
							pauseCursor = 0;
						}
					}
					else if (action == Canvas.DOWN)
					{
						pauseCursor++;
						if (pauseCursor >= pauseItemCount)
						{
							pauseCursor = 0;
						}
						if (pauseCursor >= pauseItemCount)
						{
							pauseCursor = pauseItemCount - 1;
						}
						if (pauseCursor < 0)
						{
							pauseCursor = 0;
						}
					}
					else if (action == keyCodeA || action == keyCodeB || action == Canvas.FIRE)
					{
						// Item 0 resumes. Item 1 resumes and opens SCREEN_RANKING, which shows the
						// players ranked by score.
						switch (pauseCursor)
						{
							case 0:
								resumeGame();
								break;
							case 1:
								resumeGame();
								setMenu(SCREEN_RANKING);
								break;
						}
					}
				}
				else // not paused
				{
					if ((menu == SCREEN_CORRECT) || (menu == SCREEN_RESULT) || (menu == SCREEN_ANSWER) || (menu == SCREEN_FEEDBACK))
					{
						// Fakes a left soft key, which the next block turns into FIRE, so the
						// result screen advances as if the player had confirmed it.
						if (timerStart > 0 && (timerStart + AUTO_ADVANCE_DELAY) < System.currentTimeMillis())
						{
							action = keyCodeA;
							timerStart = 0;
						}
					}

					if (menu != SCREEN_QUIZ)
					{
						// Outside the quiz both soft keys act as FIRE. Inside it, keyCodeA pauses and
						// keyCodeB uses a hint.
						if (action == keyCodeA || action == keyCodeB)
						{
							action = Canvas.FIRE;
						}
					}
					if (action == Canvas.UP || action == Canvas.LEFT)
					{
						cursor--;
						if (cursor < 0)
						{
							// Wraps to the last item unless the list scrolls; then the cursor
							// stops at 0.
							cursor = scrollable ? cursor : itemCount - 1;
						}
						if (cursor < 0)
						{
							cursor = 0;
						}
						// must select a selectable item
						if (hintActive)
						{
							selectAvailableAnswer();
						}
					}
					else if (action == Canvas.DOWN || action == Canvas.RIGHT)
					{
						cursor++;
						if (cursor >= itemCount)
						{
							cursor = scrollable ? cursor : 0;
						}
						if (cursor >= itemCount)
						{
							cursor = itemCount - 1;
						}
						if (cursor < 0)
						{
							cursor = 0;
						}
						// must select a selectable item
						if (hintActive)
						{
							selectAvailableAnswer();
						}
					}
					else if (action == Canvas.FIRE)
					{
						if (menu == SCREEN_MENU)
						{
							switch (cursor)
							{
								case 0:
									playerCount = 1;
									resetAnswers();
									loadNextQuestion();
									setMenu(SCREEN_QUIZ);
									break;
								case 1:
									setMenu(SCREEN_PLAYERS);
									break;
								case 2:
									setMenu(SCREEN_ABOUT);
									break;
								case 3:
									setMenu(SCREEN_HELP);
									break;
								case 4:
									quiz.quit();
									return;
							}
						}
						else if (menu == SCREEN_PLAYERS)
						{
							switch (cursor)
							{
								case 0:
								case 1:
								case 2:
								case 3:
									// Cursor 0 to 3 selects 2 to 5 players.
									playerCount = 2 + cursor;
									resetAnswers();
									currentPlayer = 0;
									loadNextQuestion();
									setMenu(SCREEN_QUIZ);
									break;
								case 4:
									setMenu(SCREEN_MENU);
									break;
							}
						}
						else if (menu == SCREEN_INTRO)
						{
							setMenu(SCREEN_MENU);
						}
						else if (menu == SCREEN_HELP)
						{
							setMenu(SCREEN_MENU);
						}
						else if (menu == SCREEN_ABOUT)
						{
							setMenu(SCREEN_MENU);
						}
						else if (menu == SCREEN_REVIEW)
						{
							setMenu(SCREEN_INTRO);
						}
						else if (menu == SCREEN_RANKING)
						{
							if (allQuestionsUsed)
							{
								setMenu(SCREEN_REVIEW);
							}
							else
							{
								setMenu(SCREEN_INTRO);
							}
						}
						else if (menu == SCREEN_TURN)
						{
							timeLeft = TIME_LIMIT;
							answeredCorrectly = false;
							hintActive = false;
							setMenu(SCREEN_QUIZ);
						}
						else if (menu == SCREEN_QUIZ)
						{
							if (scrollOffset > 0)
							{
								scrollOffset = 0;
							}
							else
							{
								// Correct when the selected slot holds answer index 0.
								answeredCorrectly = answerOrder[cursor] == 0;
								if (answeredCorrectly)
								{
									if (hintActive)
										scores[currentPlayer] += 5;
									else
										scores[currentPlayer] += 10;
								}
								else
								{
									attempts[currentPlayer]++;
									if (attempts[currentPlayer] < 2)
									{
										playSound(wrongSoundId);
									}
									else
									{
										playSound(failSoundId);
									}
								}
								if (answeredCorrectly)
								{
									setMenu(SCREEN_CORRECT);
								}
								else
								{
									// Opens SCREEN_ANSWER after the first miss and SCREEN_FEEDBACK
									// after the second.
									setMenu(SCREEN_RESULT + attempts[currentPlayer]);
								}
								// Starts the auto-advance delay checked at the top of the
								// non-paused branch.
								timerStart = System.currentTimeMillis();
							}
						}
						else if ((menu == SCREEN_CORRECT) || (menu == SCREEN_RESULT)
								|| (menu == SCREEN_ANSWER) || (menu == SCREEN_FEEDBACK))
						{
							if (scrollOffset > 0)
							{
								scrollOffset = 1;
							}
							else
							{
								// After a correct answer the same player gets the next question.
								// When that player has none left, the turn passes on in
								// multi-player games (SCREEN_TURN announces the next player);
								// otherwise the game ends.
								if (answeredCorrectly)
								{
									if (loadNextQuestion())
									{
										setMenu(SCREEN_QUIZ);
									}
									else
									{
										if (playerCount > 1)
										{
											if (advanceToFreePlayer() && loadNextQuestion())
											{
												setMenu(SCREEN_TURN);
											}
											else
											{
												setMenu(SCREEN_RANKING);
											}
										}
										else
										{
											setMenu(SCREEN_REVIEW);
										}
									}
								}
								else
								{
									// Turns go to the next player whose attempts are below 2. In a
									// single-player game that is the same player while they have
									// one miss left. After two misses nobody qualifies, and the
									// game ends.
									if (advanceToFreePlayer() && loadNextQuestion())
									{
										if (playerCount > 1)
											setMenu(SCREEN_TURN);
										else
											setMenu(SCREEN_QUIZ);
									}
									else
									{
										if (playerCount > 1)
											setMenu(SCREEN_RANKING);
										else if (allQuestionsUsed)
											setMenu(SCREEN_REVIEW);
										else setMenu(SCREEN_RANKING);
									}
								}
							}
						}
						else if (menu == SCREEN_NEXT)
						{
							// Walks through the players, saving each player's cursor; after the
							// last one it restarts at player 0 with a new question.
							if (currentPlayer + 1 >= playerCount)
							{
								currentPlayer = 0;
								loadNextQuestion();
								setMenu(SCREEN_QUIZ);
							}
							else
							{
								lastChoices[currentPlayer] = cursor;
								currentPlayer++;
								setMenu(SCREEN_NEXT);
							}
						}
					}
					else if (action == keyCodeA)
					{
						// Only the quiz screen gets here, since on every other screen keyCodeA was
						// turned into FIRE above.
						if (menu != SCREEN_MENU && menu != SCREEN_INTRO)
						{
							pauseGame();
						}
					}
					else if (action == keyCodeB && menu == SCREEN_QUIZ)
					{
						useHint();
					}
				}
				// The countdown runs only on the quiz screen while not paused and not sliding.
				// Reaching 0 counts as a wrong answer, with the same attempt count and sounds as a
				// wrong choice.
				switch (menu)
				{
					case SCREEN_QUIZ:
						if (scrollOffset > 0 || paused)
						{
						}
						else
						{
							if (timeLeft > 0)
							{
								// decrement time, no menu change occur 
								timeLeft--;
							}
							if (timeLeft <= 0)
							{
								answeredCorrectly = false;
								hintActive = false;
								attempts[currentPlayer]++;
								if (attempts[currentPlayer] < 2)
									playSound(wrongSoundId);
								else
									playSound(failSoundId);
								setMenu(SCREEN_RESULT + attempts[currentPlayer]);
							}
						}
						break;
					case SCREEN_INTRO:
						// Ends the intro once its fade-out has counted down.
						if (scrollOffset < 3)
							setMenu(SCREEN_MENU);
						break;
				}
				if (action != 0)
				{
					needsRepaint = true;
				}
				// Cleared so each key press is handled in one frame only.
				action = 0;
				repaint();
				// Forces the paint to finish before the loop sleeps, so state is not changed
				// mid-paint by the next frame.
				serviceRepaints();
				reader.throttleFrame(10);
			}
			catch (Exception e)
			{
			}
		}
	}

	// moves the cursor to the next answer that the hint does not hide
	private void selectAvailableAnswer()
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (answerOrder[(cursor + i) % itemCount] < 2)
			{
				cursor = (cursor + i) % itemCount;
				break;
			}
		}
	}

	/**
	 * Allows one hint per question and two per player per game. It moves the cursor off a hidden
	 * answer at once.
	 */
	private boolean useHint()
	{
		if (!hintActive && hintsUsed[currentPlayer] < 2)
		{
			hintsUsed[currentPlayer]++;
			hintActive = true;
			selectAvailableAnswer();
			return true;
		}
		return false;
	}

	/**
	 * Checks the other players in turn order and the current player last. For example, with 3
	 * players and current player 1, it checks 2, 0, then 1.
	 */
	private boolean advanceToFreePlayer()
	{
		for (int i = 1; i <= playerCount; i++)
		{
			if (attempts[(currentPlayer + i) % playerCount] < 2)
			{
				currentPlayer = (currentPlayer + i) % playerCount;
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks a random unused question for the current player and shuffles its answers.
	 * <br>Returns false when the player has no questions left.
	 */
	private boolean loadNextQuestion()
	{
		overflowed = false;
		// A player with no questions left is marked as out of attempts so turn passing skips them.
		if (answeredCount[currentPlayer] >= questionCount)
		{
			attempts[currentPlayer] = 2;
			allQuestionsUsed = true;
			return false;
		}
		// Starts at a random question and probes forward to the first one this player has not had.
		// The count check above guarantees that one exists.
		int startAt = randomIndex(questionCount);
		int i = 0;
		while (i < questionCount && usedQuestions[currentPlayer][(i + startAt) % questionCount])
		{
			i++;
		}
		currentQuestion = (i + startAt) % questionCount;
		usedQuestions[currentPlayer][currentQuestion] = true;
		answeredCount[currentPlayer]++;
		// split the question record at '|'
		int s = 0, e = 0;
		int p = 0;
		// Splits the record at each '|'. For example, "Q1|Q2|A|B|C|D" fills all six slots of
		// questionText.
		while (e < questionData[currentQuestion].length)
		{
			if (questionData[currentQuestion][e] == '|')
			{
				questionText[p++] = new String(questionData[currentQuestion], s, e - s);
				s = e + 1;
			}
			++e;
		}
		questionText[p++] = new String(questionData[currentQuestion], s, e - s);
		int rotation = randomIndex(4);
		for (int j = 0; j < 4; j++)
		{
			// The answers are rotated, not shuffled, so they keep their cyclic order. With rotation
			// 1 the slots show answers 1, 2, 3, 0, which puts the correct answer in the last slot.
			answerOrder[j] = (j + rotation) % 4;
		}
		cursor = -1; // cursor is index of element in a list that is selected
		// setMenu(SCREEN_QUIZ) later sets these back to 0 and 4.
		itemCount = 0; // number of elements in a list
		timeLeft = TIME_LIMIT; // reset the answer timer
		answeredCorrectly = false;
		hintActive = false; // no hint used for this question yet
		try
		{
			// For example, question 0 loads /figu101.png. If loading fails, the previous photo
			// stays in place.
			images[14] = Image.createImage("/figu" + (101 + currentQuestion) + ".png");
		}
		catch (Exception e1)
		{
		}
		return true;
	}
	/*
	 * Selects random item from a list
	 * eg table.len = 6
	 * output 0..5
	 */
	private int randomIndex(int len)
	{
		return Math.abs(random.nextInt()) % Math.abs(len);
	}
}
