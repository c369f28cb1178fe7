/*
 * One-method callback through which effect levels reach the game.
 */
package com.tencent.vmp;

/**
 * The game's side: the SDK asks it for another effect level ("HIGH", "MIDDLE" or "LOW").
 */
public interface GCallBack {
    void changeSpecialEffects(String mode);
}
