package collada;
