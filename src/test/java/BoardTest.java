import static org.junit.Assert.*;

import org.junit.Test;

/** The guesser's three ends on the game's own data. */
public class BoardTest {
    private static final int UNKNOWN = 0, NO = 1, YES = 2;

    /** Answers the category, then each question and guess with the given choices, until the round ends. */
    private static GameBoard play(int category, int toQuestions, int toGuesses) {
        GameBoard board = new GameBoard(GameDisplay.loadData(131072), GameDisplay.loadData(196608));
        for (int step = 0; step < 5; step++) {
            board.loadStep(step);
        }
        board.reset();
        board.answer(category);
        board.poll();
        while (board.getState() == 4 || board.getState() == 2) {
            board.answer(board.getState() == 4 ? toQuestions : toGuesses);
            board.poll();
        }
        return board;
    }

    @Test
    public void roundEndsInRightGuessQuestionLimitOrNoCandidate() {
        assertEquals(1, play(1, YES, YES).getState());
        GameBoard outOfQuestions = play(UNKNOWN, UNKNOWN, NO);
        assertEquals(0, outOfQuestions.getState());
        assertEquals(20, outOfQuestions.attempt);
        assertEquals(5, play(1, NO, NO).getState());
    }
}
