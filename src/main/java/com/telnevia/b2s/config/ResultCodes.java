/*
 * Integer result codes in which each constant's name carries its own value, so CODE_16000 is
 * 16000. As compile-time constants, they are copied into callers and can serve as switch labels,
 * so changing a value needs callers recompiled.
 */
package com.telnevia.b2s.config;

public interface ResultCodes {
	int CODE_18100 = 18100;
	int CODE_18200 = 18200;
	int CODE_18300 = 18300;
	int CODE_18400 = 18400;
	int CODE_18500 = 18500;
	int CODE_18600 = 18600;
	int CODE_18700 = 18700;
	int CODE_18800 = 18800;
	int CODE_18900 = 18900;
	int CODE_19000 = 19000;
	int CODE_20000 = 20000;
	int CODE_20100 = 20100;
	int CODE_20200 = 20200;
	int CODE_20300 = 20300;
	int CODE_20400 = 20400;

	/**
	 * Together with the block above, the codes cover 15400 to 19000 in steps of 100 with no 15800,
	 * plus 20000 to 20400.
	 */
	int CODE_15400 = 15400;
	int CODE_15500 = 15500;
	int CODE_15600 = 15600;
	int CODE_15700 = 15700;
	int CODE_15900 = 15900;
	int CODE_16000 = 16000;
	int CODE_16100 = 16100;
	int CODE_16200 = 16200;
	int CODE_16300 = 16300;
	int CODE_16400 = 16400;
	int CODE_16500 = 16500;
	int CODE_16600 = 16600;
	int CODE_16700 = 16700;
	int CODE_16800 = 16800;
	int CODE_16900 = 16900;
	int CODE_17000 = 17000;
	int CODE_17100 = 17100;
	int CODE_17200 = 17200;
	int CODE_17300 = 17300;
	int CODE_17400 = 17400;
	int CODE_17500 = 17500;
	int CODE_17600 = 17600;
	int CODE_17700 = 17700;
	int CODE_17800 = 17800;
	int CODE_17900 = 17900;
	int CODE_18000 = 18000;

}
