7hp,3
7gold,0
start:

9hp>5
8gold,1
a
9hp<5
8gold,2
a
8hp,1
;
8gold,9
