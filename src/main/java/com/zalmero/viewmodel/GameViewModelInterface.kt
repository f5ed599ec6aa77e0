package com.zalmero.viewmodel

import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.Position
import kotlinx.coroutines.flow.StateFlow

/**
 * 游戏 ViewModel 对外暴露的接口。
 */
interface GameViewModelInterface {

    /** 游戏状态流 — 供 UI 层订阅 */
    val gameState: StateFlow<GameState>

    /** 雨量强度流 */
    val rainIntensity: StateFlow<Float>

    /** 以指定模式开始新游戏 */
    fun startGame(mode: GameMode)

    /** 处理格子点击 */
    fun onCellClick(position: Position)

    /** 处理两个位置之间的滑动交换手势 */
    fun onSwapGesture(pos1: Position, pos2: Position)

    /** 暂停游戏 */
    fun pauseGame()

    /** 恢复游戏 */
    fun resumeGame()

    /** 从保存的状态加载游戏 */
    fun loadGame(savedState: GameState)

    /** 显示提示 */
    fun showHint()

    /** 清除提示 */
    fun clearHint()

    /** 触发得分激动效果 */
    fun triggerScoreExcitement()

    /** 重置游戏 */
    fun resetGame()
}
