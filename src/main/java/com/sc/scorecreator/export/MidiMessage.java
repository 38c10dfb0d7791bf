package com.sc.scorecreator.export;

/**
 * One channel event: a status byte with type and channel, plus two data bytes.
 */
class MidiMessage {
	byte eventTypeAndChanel; //8X（0X表通道）：Note Off 
							//9X（0X表通道）：Note On 
							//AX（0X表通道）：Poly Key Press
	
	byte param1; //note
	byte param2; //volume
	
	boolean noteOn;
}
