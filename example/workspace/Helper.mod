// Called by Main.mod; runs as a child target.
step = 10
message = "from helper"
