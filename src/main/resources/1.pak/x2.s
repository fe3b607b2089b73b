M/2.pak
6/2.s
