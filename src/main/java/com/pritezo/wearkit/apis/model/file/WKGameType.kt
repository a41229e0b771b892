/*
 * Defines integer codes for game types, used as the gameType value of the game UI models. Binary
 * retention keeps the annotation in class files but hides it from reflection.
 */
package com.pritezo.wearkit.apis.model.file

@Retention(AnnotationRetention.BINARY)
annotation class WKGameType {
    /**
     * The codes run from 0 to 24 without gaps, one per game, and values outside this range match
     * no constant here.
     */
    companion object {
        const val PET = 0
        const val GAME_2048 = 1
        const val CANDY_MATCH = 2
        const val PUZZLE = 3
        const val AIRPLANE = 4
        const val RACING = 5
        const val MAZE = 6
        const val BASKETBALL = 7
        const val MATH = 8
        const val TETRIS = 9
        const val SUDOKU = 10
        const val QUIZ = 11
        const val JUMP_JUMP = 12
        const val STACK = 13
        const val LINK = 14
        const val SNAKE = 15
        const val POINT_24 = 16
        const val CANDY_JUMP = 17
        const val BRICK_BREAKER = 18
        const val THREE_POINT_SHOT = 19
        const val FOOTBALL_TARGET = 20
        const val CUTE_BLOCKS = 21
        const val GOMOKU = 22
        const val BIRD_SHOOTING = 23
        const val COLORFUL_SPACE_BRICKS = 24
    }
}
