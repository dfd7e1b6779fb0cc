package com.siemens.mp.media;

/**
 * A control of a Player, obtained by Player.getControl().
 */
public interface Control
{
}
