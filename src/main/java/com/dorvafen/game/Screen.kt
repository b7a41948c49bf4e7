package com.dorvafen.game

/** Screen shown by the game. */
enum class Screen { INTRO, GAME, SETTINGS }
