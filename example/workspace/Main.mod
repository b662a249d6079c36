// The example program of the stand-in debug server.
count = 1
name = "example"
items = [1, 2, "three"]
count = 2
call Helper.mod
wait 100
raise "Something went wrong"
done = count
