/*
 * Boots the MIDlet headless, drives it only through QuizScreen.keyPressed, and reads or sets
 * private fields of QuizScreen, PhotoQuiz and ResourceReader by reflection. Each key press is
 * synchronised with the game loop: press waits for the pending action to clear, and await also
 * waits for the loop's tick to change, so the next key is not dropped. screenText repaints the
 * screen onto a recording Graphics and turns glyph blits back into text using the game's own glyph
 * table. Each test gets a fresh MIDlet from start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the phone does, in MicroEmulator's headless mode, and plays it through
 * QuizScreen's key handler; the game's state is read by reflection.
 */
public class PhotoQuizTest
{
	/**
	 * Values of QuizScreen's menu field for the screens the tests reach; they have to match the
	 * numbers the game uses.
	 */
	static final int INTRO = 0, MENU = 1, QUIZ = 2, PLAYERS = 3, RIGHT = 4, ABOUT = 5, HELP = 6,
			TURN = 7, RANKING = 8, END = 10, WRONG_1 = 12, WRONG_2 = 13;

	PhotoQuiz midlet;
	QuizScreen screen;

	@Before
	public void start()
	{
		// Runs PhotoQuiz in the emulator without a window, with the record store kept in memory
		// and the MIDlet loaded through the system class loader.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PhotoQuiz"});
		midlet = (PhotoQuiz) MIDletBridge.getCurrentMIDlet();
		screen = (QuizScreen) Display.getDisplay(midlet).getCurrent();
	}

	@Test
	public void startLoadsResourcesAndTheIntroMovesOnToTheMenu() throws Exception
	{
		// dom.tmr opens with its question count as an unsigned short, which the screen should have
		// loaded as questionCount.
		DataInputStream dom = new DataInputStream(getClass().getResourceAsStream("/dom.tmr"));
		assertTrue(screen.loaded);
		assertEquals(dom.readUnsignedShort(), get("questionCount"));
		assertEquals(INTRO, get("menu"));
		await("main menu", () -> get("menu") == MENU);
	}

	@Test
	public void singlePlayerGameScoresAndEndsAfterTwoWrongAnswers()
	{
		play();
		answer(true);
		assertEquals(RIGHT, get("menu"));
		// A right answer without a hint is worth 10 points.
		assertEquals(10, ints("scores")[0]);
		long shown = System.currentTimeMillis();
		await("next question", () -> get("menu") == QUIZ);
		// The right-answer screen stays for about three seconds; 2900 ms leaves a margin for timer
		// granularity.
		assertTrue(System.currentTimeMillis() - shown >= 2900);
		assertEquals(2, ints("answeredCount")[0]);

		answer(false);
		assertEquals(WRONG_1, get("menu"));
		// After the first wrong answer, 5 goes back to the quiz. After the second, it goes to the
		// ranking, because two wrong attempts end a one-player game.
		press(Canvas.KEY_NUM5);
		assertEquals(QUIZ, get("menu"));
		answer(false);
		assertEquals(WRONG_2, get("menu"));
		press(Canvas.KEY_NUM5);
		assertEquals(RANKING, get("menu"));
		assertEquals(Arrays.asList("Ranking", "10 - Player 1"), screenText());
		press(Canvas.KEY_NUM5);
		assertEquals(INTRO, get("menu"));
	}

	@Test
	public void hintHidesTwoWrongAnswersHalvesTheScoreAndIsLimitedToTwo()
	{
		play();
		// Key 3 maps to action 22, which acts as the hint key here.
		press(Canvas.KEY_NUM3);
		for (int i = 0; i < 4; i++)
		{
			// The cursor only lands on the right answer and the one wrong answer left.
			assertTrue(ints("answerOrder")[get("cursor")] < 2);
			press(Canvas.KEY_NUM8);
		}
		answer(true);
		// The hint halves the right answer's 10 points to 5.
		assertEquals(5, ints("scores")[0]);

		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM3);
		answer(true);
		press(Canvas.KEY_NUM5);
		// This is the third hint request, and it is refused: hintActive stays false and hintsUsed
		// stops at 2.
		press(Canvas.KEY_NUM3);
		assertFalse((Boolean) field("hintActive"));
		assertEquals(2, ints("hintsUsed")[0]);
	}

	@Test
	public void runningOutOfTimeCountsAsAWrongAnswer()
	{
		play();
		set("timeLeft", 3);
		await("time out", () -> get("menu") == WRONG_1);
		assertEquals(1, ints("attempts")[0]);
	}

	@Test
	public void multiplayerPassesTheTurnOnAWrongAnswerAndRanksByScore()
	{
		await("main menu", () -> get("menu") == MENU);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		assertEquals(PLAYERS, get("menu"));
		// One press of 8 on the players screen, then 5, sets up three players.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		assertEquals(3, get("playerCount"));

		answer(true);
		press(Canvas.KEY_NUM5);
		// A right answer keeps the turn with the same player.
		assertEquals(0, get("currentPlayer"));
		answer(false);
		press(Canvas.KEY_NUM5);
		assertEquals(TURN, get("menu"));
		assertEquals(Arrays.asList("Player 2", "Your turn: press 5"), screenText());
		press(Canvas.KEY_NUM5);
		assertEquals(1, get("currentPlayer"));
		// Expected turns: index 1 answers right twice, then wrong, and the turn passes to 2, then
		// 0, and round again. Each player is out after two wrong answers, so the ranking appears
		// once all three are out.
		for (int player : new int[] {1, 1, 1, 2, 0, 1, 2})
		{
			assertEquals(player, get("currentPlayer"));
			// Player 2 (index 1) answers twice right before the first wrong answer.
			answer(player == 1 && ints("scores")[1] < 20);
			press(Canvas.KEY_NUM5);
			// A passed turn shows the turn screen, which needs one more 5; after a right answer
			// the next press already returns to the quiz.
			if (get("menu") == TURN)
				press(Canvas.KEY_NUM5);
		}
		assertEquals(RANKING, get("menu"));
		assertEquals(Arrays.asList("Ranking", "20 - Player 2", "10 - Player 1", "0 - Player 3"), screenText());
	}

	@Test
	public void pauseStopsTheTimerAndOffersContinueAndResults()
	{
		play();
		press(Canvas.KEY_NUM1);
		assertTrue(screen.paused);
		int timeLeft = get("timeLeft");
		long until = System.currentTimeMillis() + 500;
		// For half a second the timer must not move while the game is paused.
		while (System.currentTimeMillis() < until)
			assertEquals(timeLeft, get("timeLeft"));
		press(Canvas.KEY_NUM5);
		assertFalse(screen.paused);
		await("timer running", () -> get("timeLeft") < timeLeft);
		press(-6); // the left soft key's common code
		assertTrue(screen.paused);
		press(Canvas.KEY_NUM5);
		assertFalse(screen.paused);

		// hideNotify pauses just as the pause key does; in the pause menu, 8 then 5 picks the
		// results, which lead to the ranking.
		screen.hideNotify();
		assertTrue(screen.paused);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		assertFalse(screen.paused);
		assertEquals(RANKING, get("menu"));
	}

	@Test
	public void aboutAndHelpScrollToTheirEndsAndReturnToTheMenu()
	{
		await("main menu", () -> get("menu") == MENU);
		String[][] lists = {(String[]) field("aboutLines"), (String[]) field("helpLines")};
		for (int list = 0; list < 2; list++)
		{
			// About is two steps down the main menu and help is three.
			for (int i = 0; i < 2 + list; i++)
				press(Canvas.KEY_NUM8);
			press(Canvas.KEY_NUM5);
			assertEquals(ABOUT + list, get("menu"));
			// itemCount is only meaningful once the list has been drawn and marked scrollable.
			await("list drawn", () -> (Boolean) field("scrollable"));
			int positions = get("itemCount");
			press(Canvas.KEY_NUM2);
			assertEquals(0, get("cursor"));
			// One press more than there are positions checks that the cursor stops at the last
			// position instead of wrapping.
			for (int i = 0; i <= positions; i++)
				press(Canvas.KEY_NUM8);
			assertEquals(positions - 1, get("cursor"));
			String[] lines = lists[list];
			List<String> shown = screenText();
			assertEquals(lines[lines.length - 1], shown.get(shown.size() - 1));
			press(Canvas.KEY_NUM5);
			assertEquals(MENU, get("menu"));
		}
	}

	@Test
	public void endScreenFollowsOnceEveryQuestionWasAskedOnce()
	{
		play();
		Set<Integer> asked = new HashSet<Integer>();
		int questions = get("questionCount");
		for (int i = 0; i < questions; i++)
		{
			// HashSet.add returns false on a repeat, so this checks that no question comes back
			// before all have been asked.
			assertTrue(asked.add(get("currentQuestion")));
			answer(true);
			press(Canvas.KEY_NUM5);
		}
		assertEquals(END, get("menu"));
		assertEquals("All done!", screenText().get(0));
		press(Canvas.KEY_NUM5);
		assertEquals(INTRO, get("menu"));
	}

	@Test
	public void exitDestroysTheMidletAndEndsTheGameLoop() throws Exception
	{
		await("main menu", () -> get("menu") == MENU);
		// Moving up from the menu's first entry lands the cursor on entry 4, the exit.
		press(Canvas.KEY_NUM2);
		assertEquals(4, get("cursor"));
		// Called directly rather than through press, because after exit the loop ends and would
		// never clear the action.
		screen.keyPressed(Canvas.KEY_NUM5);
		Thread loop = (Thread) field(midlet, "thread");
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertTrue((Boolean) field(midlet, MIDlet.class, "destroyed"));
	}

	@Test
	public void mapKeyTakesKeypadGameActionsHandsetCodesAndSoftKeys()
	{
		int[][] cases = {
			{Canvas.KEY_NUM1, 21}, {Canvas.KEY_NUM2, Canvas.UP}, {Canvas.KEY_NUM3, 22}, {Canvas.KEY_NUM4, Canvas.LEFT},
			{Canvas.KEY_NUM5, Canvas.FIRE}, {Canvas.KEY_NUM6, Canvas.RIGHT}, {Canvas.KEY_NUM8, Canvas.DOWN},
			// MicroEmulator's arrow and select codes, through getGameAction
			{-1, Canvas.UP}, {-3, Canvas.LEFT}, {-5, Canvas.FIRE},
			// codes that already are actions
			{Canvas.RIGHT, Canvas.RIGHT}, {21, 21},
			// negative handset codes, negated
			{-8, Canvas.FIRE}, {-21, 21}, {-22, 22},
			// the soft keys' common codes
			{-6, 21}, {-7, 22},
			// anything else is passed on
			{Canvas.KEY_NUM0, Canvas.KEY_NUM0}};
		for (int[] c : cases)
			assertEquals("key " + c[0], c[1], screen.mapKey(c[0]));
	}

	@Test
	public void resourceReaderGivesNullForANegativeLengthOrAMissingResource() throws Exception
	{
		ResourceReader reader = new ResourceReader();
		// Four 0xFF bytes read as the int -1, a negative length.
		declared(ResourceReader.class, "stream").set(reader, new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1})));
		assertNull(reader.readBytes());

		// With no resource open, every list reader gives null.
		reader.openResource("/missing.tmr");
		assertNull(reader.readStrings());
		assertNull(reader.readInts());
		assertNull(reader.readByteArrays());
	}

	@Test
	public void advanceToFreePlayerSkipsPlayersOutOfTheGameAndEndsWithTheCurrentOne() throws Exception
	{
		set("playerCount", 3);
		set("currentPlayer", 1);
		set("attempts", new int[] {2, 1, 2, 0, 0});
		// From player 1, players 2 and 0 already have two wrong attempts, so the search wraps
		// round and stays on player 1.
		assertTrue(call("advanceToFreePlayer"));
		assertEquals(1, get("currentPlayer"));
		ints("attempts")[0] = 1;
		// With player 0 back to one attempt, the search from 1 skips player 2 and stops at player
		// 0.
		assertTrue(call("advanceToFreePlayer"));
		assertEquals(0, get("currentPlayer"));
		set("attempts", new int[] {2, 2, 2, 0, 0});
		assertFalse(call("advanceToFreePlayer"));
	}

	@Test
	public void loadNextQuestionTakesTheLastFreeQuestionThenTakesThePlayerOut() throws Exception
	{
		int questions = get("questionCount");
		// Only the last question is left free for player 0, so the pick has exactly one choice.
		boolean[] used = ((boolean[][]) field("usedQuestions"))[0];
		Arrays.fill(used, true);
		used[questions - 1] = false;
		ints("answeredCount")[0] = questions - 1;
		assertTrue(call("loadNextQuestion"));
		assertEquals(questions - 1, get("currentQuestion"));
		String[] record = new String(((byte[][]) field("questionData"))[questions - 1], "US-ASCII").split("\\|");
		assertArrayEquals(record, (String[]) field("questionText"));
		int[] order = ints("answerOrder");
		// answerOrder is a rotation of 0..3 from some offset; for example, an offset of 2 gives 2,
		// 3, 0, 1.
		for (int i = 0; i < 4; i++)
			assertEquals((order[0] + i) % 4, order[i]);

		// With no free question left, loading fails, player 0 gets two attempts and
		// allQuestionsUsed is set.
		assertFalse(call("loadNextQuestion"));
		assertEquals(2, ints("attempts")[0]);
		assertTrue((Boolean) field("allQuestionsUsed"));
	}

	/** From the intro to the first question of a one-player game. */
	void play()
	{
		await("main menu", () -> get("menu") == MENU);
		press(Canvas.KEY_NUM5);
		assertEquals(QUIZ, get("menu"));
	}

	/** Moves the cursor down to the right answer, or to a wrong one, and selects it. */
	void answer(boolean right)
	{
		assertEquals(QUIZ, get("menu"));
		// An answerOrder value of 0 marks the right answer; 8 moves down until the answer under
		// the cursor is the kind wanted.
		while ((ints("answerOrder")[get("cursor")] == 0) != right)
			press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
	}

	/** Presses a key and waits for the game loop to take it, which it does within one frame. */
	void press(int key)
	{
		screen.keyPressed(key);
		// action goes back to 0 once the game loop has taken the key.
		poll("key " + key + " taken", () -> get("action") == 0);
	}

	/**
	 * Waits for a change that the game loop makes by itself, then for the end of that frame: a key
	 * pressed before the loop clears its action would be lost.
	 */
	void await(String what, BooleanSupplier condition)
	{
		poll(what, condition);
		// ResourceReader's lastTick changes on every frame, so a new value marks the end of the
		// frame in which the condition became true.
		long tick = (Long) field(screen.reader, ResourceReader.class, "lastTick");
		poll("end of frame", () -> (Long) field(screen.reader, ResourceReader.class, "lastTick") != tick);
	}

	static void poll(String what, BooleanSupplier condition)
	{
		// Gives up after 10 seconds, checking every 10 ms.
		long until = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > until)
				fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// Turns an interrupt into a test failure instead of carrying on waiting.
				throw new AssertionError(e);
			}
		}
	}

	/** The lines of text the current screen draws with the game's bitmap font, top to bottom. */
	List<String> screenText()
	{
		Image[] images = (Image[]) field("images");
		byte[][] glyphs = (byte[][]) field("glyphTable");
		List<String> lines = new ArrayList<String>();
		Graphics recorder = new Graphics()
		{
			// The clip starts as the whole screen. end and y hold where the last matched glyph
			// ended, so the next glyph can be joined to it or start a new line.
			int clipX, clipY, clipWidth = screen.getWidth(), clipHeight = screen.getHeight(), end = -1, y;

			public void setClip(int x, int y, int width, int height)
			{
				clipX = x;
				clipY = y;
				clipWidth = width;
				clipHeight = height;
			}

			public int getClipX() { return clipX; }
			public int getClipY() { return clipY; }
			public int getClipWidth() { return clipWidth; }
			public int getClipHeight() { return clipHeight; }
			public void setColor(int rgb) { }
			public void fillRect(int x, int y, int width, int height) { }
			public void drawRect(int x, int y, int width, int height) { }

			public void drawImage(Image image, int x, int y, int anchor)
			{
				// Only images 7 and 8 are treated as font sheets; every other picture is ignored.
				if (image != images[7] && image != images[8])
					return;
				// drawText shows one glyph through the clip: its cell starts at (clipX - x, clipY - y).
				for (int c = 0; c < glyphs.length; c++)
				{
					// Each glyphTable row holds a cell's x, y and width on the sheet, indexed by
					// character code, so a matching row means character c was drawn.
					if (glyphs[c][0] == clipX - x && glyphs[c][1] == clipY - y && glyphs[c][2] == clipWidth)
					{
						// A glyph continues the current string only if it starts exactly where the
						// last one ended on the same row; any gap or change of row starts a new
						// string.
						if (clipX != end || clipY != this.y)
							lines.add("");
						lines.set(lines.size() - 1, lines.get(lines.size() - 1) + (char) c);
						end = clipX + clipWidth;
						this.y = clipY;
						return;
					}
				}
			}
		};
		poll("screen drawn", () ->
		{
			// Forces a full repaint on each try and retries until some text has been recorded.
			screen.needsRepaint = true;
			screen.gPaint(recorder);
			return !lines.isEmpty();
		});
		return lines;
	}

	int get(String name)
	{
		return (Integer) field(name);
	}

	int[] ints(String name)
	{
		return (int[]) field(name);
	}

	Object field(String name)
	{
		return field(screen, QuizScreen.class, name);
	}

	static Object field(Object owner, String name)
	{
		return field(owner, owner.getClass(), name);
	}

	static Object field(Object owner, Class<?> type, String name)
	{
		try
		{
			return declared(type, name).get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value)
	{
		try
		{
			declared(QuizScreen.class, name).set(screen, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static Field declared(Class<?> type, String name) throws NoSuchFieldException
	{
		Field field = type.getDeclaredField(name);
		// setAccessible lets the tests read and write private fields of the game classes.
		field.setAccessible(true);
		return field;
	}

	boolean call(String method) throws Exception
	{
		Method m = QuizScreen.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return (Boolean) m.invoke(screen);
	}
}
