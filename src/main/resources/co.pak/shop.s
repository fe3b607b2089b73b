G
